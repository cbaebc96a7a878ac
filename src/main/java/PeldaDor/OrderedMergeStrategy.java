package PeldaDor;

import java.util.List;

/**
 * A merge join over rows the source gives ordered by the slicing keys: only an equality on one
 * of those key columns is run as a merge.
 */
public class OrderedMergeStrategy extends DefaultMergeStrategy
{
    private final List<ColumnNode> slicingKeys;

    public OrderedMergeStrategy(List<ColumnNode> slicingKeys, MergeInput input)
    {
        super(input);
        this.slicingKeys = slicingKeys;
    }

    @Override
    public boolean isEnabled()
    {
        return true;
    }

    @Override
    public boolean matchesJoin(Expression left, Expression right, List<Expression> pivotExpressions) throws Exception
    {
        if (!(left instanceof ColumnReferenceItem) || !(right instanceof ColumnReferenceItem))
        {
            return false;
        }
        for (ColumnNode key : slicingKeys)
        {
            if (StringUtil.equalsIgnoreCase(key.getColumnName(), ((ColumnReferenceItem) left).getName()))
            {
                return true;
            }
        }
        return false;
    }
}
