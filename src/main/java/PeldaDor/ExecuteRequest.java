package PeldaDor;

/**
 * A client's request to run a statement it prepared: the request type and the statement's id.
 */
public class ExecuteRequest
{
  private final int type;
  private final Object statementId;

  public ExecuteRequest(int type, Object statementId)
  {
    this.type = type;
    this.statementId = statementId;
  }

  public int getType() { return type; }
  public Object getStatementId() { return statementId; }

  /**
   * The request type as the log shows it.
   */
  public static String formatType(int type)
  {
    return "Request(" + type + ")";
  }
}
