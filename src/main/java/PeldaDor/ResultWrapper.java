package PeldaDor;

/**
 * The answer of a command whose rows go to the session's result handler.
 */
public class ResultWrapper implements QueryResult
{
  private final SessionContext session;
  private final Object resultHandler;
  private final boolean hasRows;

  public ResultWrapper(SessionContext session, Object resultHandler, boolean hasRows)
  {
    this.session = session;
    this.resultHandler = resultHandler;
    this.hasRows = hasRows;
  }
}
