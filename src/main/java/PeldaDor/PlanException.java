package PeldaDor;

/**
 * Thrown while planning when the plan must change: the execution model rewrites the query for
 * the reason given and runs it once more. The data tells the rewrite what to change.
 */
public class PlanException extends Exception
{
    public enum Reason
    {
        JOIN_INVERSION, JOIN_SUBQUERY_FILTER_EXECUTION, MERGE_JOIN_IMPOSSIBLE, JOIN_TYPE_CONVERSION, SEMI_JOIN_CONVERSION
    }

    private final Reason planKind;
    private final Object planData;

    public PlanException(Reason planKind, Object planData)
    {
        super("Plan change needed: " + planKind);
        this.planKind = planKind;
        this.planData = planData;
    }

    public Reason getPlanKind()
    {
        return planKind;
    }

    public Object getPlanData()
    {
        return planData;
    }
}
