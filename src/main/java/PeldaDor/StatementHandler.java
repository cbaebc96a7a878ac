package PeldaDor;

/**
 * The session a connection's statements run on: it prepares and executes through the
 * connection's execution model and hands the catalog calls to it.
 */
public class StatementHandler implements ContextSession
{
  private final DriverConnectionBase connection;
  private final Session model;

  public StatementHandler(DriverConnectionBase connection, Session model)
  {
    this.connection = connection;
    this.model = model;
  }

  @Override
  public PreparedStatementHandle prepare(StatementContext context) throws Exception
  {
    return model.prepare(context);
  }

  @Override
  public ExecResult execute(PreparedStatementHandle statement, BindParams params, int flags) throws Exception
  {
    return model.execute(statement, params, flags);
  }

  /**
   * The connection the session belongs to.
   */
  @Override
  public Object getContext()
  {
    return connection;
  }

  @Override
  public Session getDataModel()
  {
    return model;
  }
}
