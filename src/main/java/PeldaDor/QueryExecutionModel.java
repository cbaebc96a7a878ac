package PeldaDor;

/**
 * A Session that executes statements itself: it evaluates what its data source can run, pushes
 * that down and runs the rest as execution nodes.
 */
public interface QueryExecutionModel extends Session
{
    DriverConnectionBase getConnection();

    EvaluationResult evaluateQuery(PreparedStatementHandle stmt) throws Exception;

    PagingOptions getPagingOptions();

    MetaExecutor createMetaExecutor();

    NestedStatement wrapQuery(PreparedStatementHandle stmt, StatementWrapper query, BindParams qparams, CompileOptions copts);

    ExecutionNode executeNode(Statement queryNode, ExecutionSource source, TableReference table, CaseInfo qCaseInfo) throws Exception;

    void logExecutingQuery(PreparedStatementHandle stmt) throws Exception;

    ExecResult executeChild(NestedStatement nestedStmt, int flags, boolean sqFlatten) throws Exception;

    ExecResult executeMetaPhase(PreparedStatementHandle stmt, BindParams qparams, int flags) throws Exception;

    void release() throws Exception;
}
