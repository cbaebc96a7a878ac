package PeldaDor;

/**
 * ALTER TABLE, run by the session: the source gets the statement as its dialect writes the parsed
 * action.
 */
public class AlterTableExecutor extends BaseStatement
{
  @Override
  protected void beforeExecute() throws Exception
  {
    parseInfo = new StatementWrapper(connection.getDialect(), parseInfo.getStatement(), parseInfo.getParseMode());
  }
}
