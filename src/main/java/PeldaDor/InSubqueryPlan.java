package PeldaDor;

/**
 * Data of a JOIN_SUBQUERY_FILTER_EXECUTION plan change: the IN (SELECT ...) predicate to run
 * first, and how its values are written into the IN list.
 */
public class InSubqueryPlan
{
    private final InSubQueryExpression predicate;
    private final ValueFormatter formatter;

    public InSubqueryPlan(InSubQueryExpression predicate, ValueFormatter formatter)
    {
        this.predicate = predicate;
        this.formatter = formatter;
    }

    public InSubQueryExpression getPredicate()
    {
        return predicate;
    }

    public ValueFormatter getFormatter()
    {
        return formatter;
    }
}
