package PeldaDor;

/**
 * Statement that runs a select query.
 */
public class QueryExecutor extends BaseStatement 
{
  /**
   * Executes select query.
   * 
   * @return result set
   * @throws Exception if the query fails.
   */
  @Override
  public ExecResult execute() throws Exception
  {
    // A new session per call; the handle field is replaced each time.
    QuerySession exec = new QuerySession(connection, getContext());
    handle = exec.prepare(new StatementContext(sql, getMode(), null, null));
    return exec.execute(handle, params, getExecuteFlags());
  }
}
