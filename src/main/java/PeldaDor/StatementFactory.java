package PeldaDor;

/**
 * Turns SQL text, or a parsed statement, into an executable statement of a connection.
 */
public interface StatementFactory
{
  /**
   * commandType 1 is SQL text, 4 a stored procedure name or call.
   */
  BaseStatement createStatementByType(DriverConnectionBase ctx, int commandType, String sql) throws Exception;

  BaseStatement createStatement(DriverConnectionBase ctx, StatementWrapper statement) throws Exception;
}
