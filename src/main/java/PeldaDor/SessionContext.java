package PeldaDor;

/**
 * A client session of the server front end: its id, where its results go, and its log.
 */
public class SessionContext
{
  private final String sessionId;
  private final Object resultHandler;
  private final DriverLogger log;

  public SessionContext(String sessionId, Object resultHandler, DriverLogger log)
  {
    this.sessionId = sessionId;
    this.resultHandler = resultHandler;
    this.log = log;
  }

  public String getSessionId() { return sessionId; }
  public Object getResultHandler() { return resultHandler; }

  /**
   * A line of the log under a session's id.
   */
  public void log(int level, String sessionId, String message)
  {
    log.log(level, ErrorMessage.QUERY_EXECUTION.forConnection(sessionId), message);
  }
}
