package PeldaDor;

/**
 * A statement prepared by a Session, handed back to the same Session to execute.
 */
public interface PreparedStatementHandle
{
  StatementContext getContext();

  StatementProperties getProperties();

  Object getId();

  boolean isPassThrough();

  DriverConnection getConnection();

  /**
   * Releases what the handle holds of its source; a handle that holds nothing has nothing to do.
   */
  default void close() throws Exception
  {
  }
}
