package PeldaDor;

/**
 * Puts the list of values a subquery gave in place of the subquery of its IN (SELECT ...)
 * predicate, the right operand of the IN comparison.
 */
public class SubqueryFilterInliner extends TreeRewriter
{
    private final InSubQueryExpression predicate;
    private final InListPredicate replacement;

    public SubqueryFilterInliner(InSubQueryExpression predicate, InListPredicate replacement)
    {
        this.predicate = predicate;
        this.replacement = replacement;
    }

    @Override
    protected Expression rewriteExpression(Expression expr) throws Exception
    {
        if (expr == predicate)
        {
            return replacement.getRight();
        }
        return super.rewriteExpression(expr);
    }
}
