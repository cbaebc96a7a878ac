package PeldaDor;

/**
 * The Session an execution model pushes statements to: the top of the connection's chain of data
 * models, so that a pushed part is evaluated again from the top.
 */
public class MetaExecutor implements Session
{
    private final DriverConnectionBase connection;
    private final Session session;

    public MetaExecutor(DriverConnectionBase connection, Session session)
    {
        this.connection = connection;
        this.session = session;
    }

    public PreparedStatementHandle prepare(StatementContext context) throws Exception
    {
        return session.prepare(context);
    }

    public ExecResult execute(PreparedStatementHandle stmt, BindParams params, int flags) throws Exception
    {
        return session.execute(stmt, params, flags);
    }

    public Session getDataModel() throws Exception
    {
        return session;
    }
}
