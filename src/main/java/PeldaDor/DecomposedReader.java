package PeldaDor;

/**
 * The result of a query the engine runs in parts: it runs the execution node of the query's root
 * and reads its rows, at most the query's LIMIT of them.
 */
public class DecomposedReader extends ForwardingCursor implements AutoCloseable
{
    private final ExecModel model;

    public DecomposedReader(ExecModel model)
    {
        this.model = model;
    }

    public void open(NestedStatement stmt, int m, ExecutionCache cache) throws Exception
    {
        SelectStatement select = stmt.getContext().getQuery().getSelect();
        ExecutionNode node = model.executeNode(select, null, select.getTable(), CaseInfo.NONE);
        ExecResult rdr = node.execute(stmt, m);
        delegate = select.getLimitCount() >= 0 ? new LimitedReader(rdr, select.getLimitCount()) : rdr;
    }

    public Object getValue(int columnIndex, int sqlType) throws Exception
    {
        return delegate.getValue(columnIndex, sqlType);
    }

    public void setMaxRows(int maxRows) throws Exception
    {
        delegate.setMaxRows(maxRows);
    }
}
