package PeldaDor;

/**
 * COMMIT or ROLLBACK on a source without transactions (SupportTransaction off): accepted and nothing is done.
 */
public class TransactionEndStatement extends BaseStatement
{
  @Override
  public ExecResult execute() throws Exception
  {
    return new UpdateCountReader(0);
  }
}
