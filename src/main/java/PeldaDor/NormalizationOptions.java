package PeldaDor;

import java.util.EnumSet;

/**
 * The rewrites a statement normalization applies.
 */
public class NormalizationOptions
{
    private final EnumSet<SubQueryType> options = EnumSet.noneOf(SubQueryType.class);

    public void set(SubQueryType type, boolean enabled)
    {
        if (enabled)
        {
            options.add(type);
        }
        else
        {
            options.remove(type);
        }
    }

    public EnumSet<SubQueryType> getOptions()
    {
        return options;
    }
}
