package PeldaDor;

/**
 * Turns SQL text, or a parsed statement, into an executable statement of a connection.
 */
public interface StatementFactory
{
  /**
   * ct 1 is SQL text, ct 4 a stored procedure name or call.
   */
  BaseStatement createStatementByType(DriverConnectionBase ctx, int ct, String sql) throws Exception;

  BaseStatement createStatement(DriverConnectionBase ctx, StatementWrapper statement) throws Exception;
}
