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

    /**
     * The rewrites that options name: NormalizationOptions, a set of SubQueryType, a
     * NormalizationPlan or the names of the NormalizationOptions setting (case is ignored).
     */
    @SuppressWarnings("unchecked")
    public static EnumSet<SubQueryType> of(Object options)
    {
        if (options instanceof NormalizationOptions)
            return ((NormalizationOptions) options).getOptions();
        if (options instanceof EnumSet)
            return (EnumSet<SubQueryType>) options;
        EnumSet<SubQueryType> set = EnumSet.noneOf(SubQueryType.class);
        String[] names = options instanceof NormalizationPlan ? ((NormalizationPlan) options).getOptions()
            : options instanceof String[] ? (String[]) options : new String[0];
        for (String name : names)
            for (SubQueryType type : SubQueryType.values())
                if (type.name().equalsIgnoreCase(name.trim()))
                    set.add(type);
        return set;
    }
}
