package PeldaDor;

/**
 * Statement that runs a select query.
 */
public class QueryExecutor extends BaseStatement 
{
  /**
   * Applies the normalization that the NormalizationOptions setting asks for.
   */
  @Override
  public boolean normalizeStatement() throws Exception
  {
    if (!hasNormalizationOptions())
      return false;
    NormalizationPlan plan = connection.getRenameSettings();
    applyNormalization(parseInfo, plan);
    return plan.isModified();
  }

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
    StatementHandler exec = new StatementHandler(connection, getSession());
    preparedStatement = exec.prepare(new StatementContext(parseInfo, getFlags(), null, null));
    return exec.execute(preparedStatement, bindParams, getFlags());
  }
}
