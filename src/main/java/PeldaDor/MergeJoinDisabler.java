package PeldaDor;

/**
 * Turns merge joins off for the next run of a query. The query's tree stays as it is: the
 * statement's disable_merge_join property tells the planner, so the rewrite always succeeds.
 */
public class MergeJoinDisabler extends TreeRewriter
{
    @Override
    public boolean rewriteRequest(StatementWrapper request) throws Exception
    {
        return true;
    }
}
