package PeldaDor;

/**
 * A command of the driver's server front end: it answers one request of a client session.
 */
public abstract class ServerCommand
{
  protected final SessionContext session;
  protected final StatementContext context;
  /** The session's log. */
  protected final SessionContext logger;
  /** Where the rows of the session's results go. */
  protected final Object resultHandler;

  protected ServerCommand(SessionContext session, StatementContext context)
  {
    this.session = session;
    this.context = context;
    this.logger = session;
    this.resultHandler = session.getResultHandler();
  }

  public abstract QueryResult execute(ExecuteRequest request) throws Exception;
}
