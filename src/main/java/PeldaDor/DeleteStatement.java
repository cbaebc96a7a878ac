package PeldaDor;

/**
 * Parse node of DELETE: the table and the WHERE condition of the base statement.
 */
public class DeleteStatement extends Statement
{
  public DeleteStatement(ConnectionContext context)
  {
    super(context);
    setName("DELETE");
  }

  @Override
  public Object clone()
  {
    DeleteStatement c = new DeleteStatement(context);
    c.copyFrom(this);
    return c;
  }
}
