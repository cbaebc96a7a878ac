package PeldaDor;

/**
 * COMMIT or ROLLBACK as SQL text, when the driver keeps the transaction itself (SupportTransaction
 * off): the session commits or rolls back.
 */
public class TransactionEndStatement extends BaseStatement
{
  @Override
  public ExecResult execute() throws Exception
  {
    if ("ROLLBACK".equals(parseInfo.getName()))
      getSession().rollbackTransaction();
    else
      getSession().commitTransaction();
    return new UpdateCountReader(0);
  }
}
