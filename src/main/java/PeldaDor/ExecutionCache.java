package PeldaDor;

/**
 * What the execution model knows about one query while it decomposes it: the source's
 * evaluation, and whether the engine runs every part or the source runs some.
 */
public class ExecutionCache
{
    private EvaluationResult evaluation;
    private boolean engineRunsAll;

    public ExecutionCache(StatementWrapper query, DriverConnectionBase connection, PagingOptions pagingOptions, Tracer tracer)
    {
    }

    /**
     * all is true when the source can run none of the query, so the engine runs every part.
     */
    public void applyEvaluation(EvaluationResult evaluation, boolean all)
    {
        this.evaluation = evaluation;
        this.engineRunsAll = all;
    }

    public String getSummary()
    {
        if (evaluation == null)
        {
            return "not evaluated";
        }
        return evaluation.getState() + (engineRunsAll ? ", all parts run by the engine" : ", parts pushed to the source");
    }

    /**
     * The cache keeps no rows between queries, so it answers no query itself: null sends the
     * statement to decomposition.
     */
    public ExecResult tryExecute(NestedStatement stmt, int flags, ExecModel model, DriverConnectionBase connection)
    {
        return null;
    }
}
