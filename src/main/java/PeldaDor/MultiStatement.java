package PeldaDor;

/**
 * Several statements of one text, run in order. The result is the last statement's; the
 * results before it are closed.
 */
public class MultiStatement extends BaseStatement
{
  private final BaseStatement[] statements;

  public MultiStatement(DriverConnectionBase connection, BaseStatement[] statements)
  {
    this.connection = connection;
    this.statements = statements;
  }

  @Override
  public ExecResult execute() throws Exception
  {
    ExecResult result = null;
    for (BaseStatement statement : statements)
    {
      if (result != null) result.close();
      result = statement.executeWith(bindParams);
    }
    return result;
  }

  @Override
  public int getResultKind()
  {
    return statements[statements.length - 1].getResultKind();
  }

  @Override
  public void close() throws Exception
  {
    for (BaseStatement statement : statements) statement.close();
    super.close();
  }
}
