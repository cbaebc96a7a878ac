package PeldaDor;

/**
 * Tells how much of a statement a data source can run. A data source implements it when it runs
 * only part of SQL; otherwise the connection's evaluator answers, and by default a source runs
 * everything.
 */
public interface QueryEvaluator
{
    default EvaluationResult evaluateContext(StatementContext context) throws Exception
    {
        return new EvaluationResult(EvaluationState.Complete);
    }

    default EvaluationResult evaluateStatement(PreparedStatementHandle stmt) throws Exception
    {
        return evaluateContext(stmt.getContext());
    }
}
