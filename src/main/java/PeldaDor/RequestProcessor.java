package PeldaDor;

/**
 * Step of a chain that handles a parsed request and hands it on to the next step. A step made with
 * a previous one is linked behind it.
 */
public abstract class RequestProcessor
{
  protected DriverLogger logger;
  protected ErrorMessage logSource = ErrorMessage.QUERY_EXECUTION;
  protected RequestProcessor next;

  protected RequestProcessor(RequestProcessor prev)
  {
    if (prev != null)
      prev.next = this;
  }

  public abstract StatementWrapper process(StatementWrapper request);
}
