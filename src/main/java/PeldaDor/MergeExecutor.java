package PeldaDor;

/**
 * MERGE: the target is checked as an INSERT's (a view is refused), and the statement runs as a
 * whole on the source.
 */
public class MergeExecutor extends InsertStatement
{
  @Override
  protected TableReference resolveTargetTable() throws Exception
  {
    return parseInfo.getStatement().getTargetTable();
  }

  @Override
  public ExecResult execute() throws Exception
  {
    return executeSimpleInsert();
  }
}
