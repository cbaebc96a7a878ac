package PeldaDor;

/**
 * BEGIN TRANSACTION on a source without transactions (SupportTransaction off): accepted and nothing is done.
 */
public class TransactionStartStatement extends BaseStatement
{
  @Override
  public ExecResult execute() throws Exception
  {
    return new UpdateCountReader(0);
  }
}
