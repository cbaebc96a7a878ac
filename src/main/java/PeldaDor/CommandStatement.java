package PeldaDor;

/**
 * A command the dialect parsed that is none of the other kinds (COPY), run by the session as the
 * dialect writes it.
 */
public class CommandStatement extends BaseStatement
{
  @Override
  protected void beforeExecute() throws Exception
  {
    parseInfo = new StatementWrapper(connection.getDialect(), parseInfo.getStatement(), parseInfo.getParseMode());
  }
}
