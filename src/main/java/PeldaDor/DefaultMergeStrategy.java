package PeldaDor;

import java.util.List;

/**
 * How a nested query's rows are joined to the outer query's when no merge join is used: no join
 * condition is taken over by a merge, and expressions stay as they are.
 */
public class DefaultMergeStrategy implements SqlRewriteHook
{
    protected final MergeInput input;
    protected RewriteListener listener;

    public DefaultMergeStrategy(MergeInput input)
    {
        this.input = input;
    }

    public void setListener(RewriteListener listener)
    {
        this.listener = listener;
    }

    public boolean isReady()
    {
        return true;
    }

    public Expression rewriteExpression(Expression expr) throws Exception
    {
        return expr;
    }

    public boolean isEnabled()
    {
        return false;
    }

    /**
     * True when the condition left = right can be run as a merge of the two inputs.
     */
    public boolean matchesJoin(Expression left, Expression right, List<Expression> pivotExpressions) throws Exception
    {
        return false;
    }

    public boolean shouldAccept(boolean value)
    {
        return value;
    }

    public void collectColumns(Expression expr, List<Expression> columns) throws Exception
    {
        if (expr instanceof ColumnReferenceItem)
        {
            columns.add(expr);
        }
    }
}
