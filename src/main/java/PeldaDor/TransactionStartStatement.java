package PeldaDor;

/**
 * BEGIN [TRANSACTION] or START TRANSACTION as SQL text, when the driver keeps the transaction
 * itself (SupportTransaction off): the session begins a transaction.
 */
public class TransactionStartStatement extends BaseStatement
{
  @Override
  public ExecResult execute() throws Exception
  {
    getSession().beginTransaction();
    return new UpdateCountReader(0);
  }
}
