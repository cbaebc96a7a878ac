package PeldaDor;

/**
 * Runs queries over the driver's meta tables on the meta connection.
 */
public class MetaQueryExecutor
{
    private final DriverConnection connection;

    public MetaQueryExecutor(DriverConnection connection)
    {
        this.connection = connection;
    }

    /**
     * Complete when the query's root table is a meta table; None otherwise.
     */
    public EvaluationResult evaluate(PreparedStatementHandle stmt) throws Exception
    {
        Statement root = stmt.getContext().getQuery().getStatement();
        TableReference table = root == null ? null : root.getTable();
        boolean meta = table != null && MetaTables.isMetaTable(table.getCatalog(), table.getSchema(), table.getName());
        return new EvaluationResult(meta ? EvaluationState.Complete : EvaluationState.None);
    }

    public ExecResult execute(PreparedStatementHandle stmt, BindParams params, int flags) throws Exception
    {
        return ((DriverConnectionBase) connection).getSession().execute(stmt, params, flags);
    }
}
