package PeldaDor;

import java.util.List;

/**
 * Joins a nested query's rows to the outer query's by merging them: an equality of two columns
 * is run as a merge.
 */
public class MergeJoinStrategy extends DefaultMergeStrategy
{
    public MergeJoinStrategy(MergeInput input)
    {
        super(input);
    }

    @Override
    public boolean isEnabled()
    {
        return true;
    }

    @Override
    public boolean matchesJoin(Expression left, Expression right, List<Expression> pivotExpressions) throws Exception
    {
        return left instanceof ColumnReferenceItem && right instanceof ColumnReferenceItem;
    }
}
