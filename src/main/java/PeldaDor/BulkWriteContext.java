package PeldaDor;

import java.sql.Connection;

/**
 * What a bulk writer works with: the JDBC connection of the destination and the log.
 */
public class BulkWriteContext
{
  public Connection connection;
  private final DriverLogger logger;

  public BulkWriteContext(Connection connection, DriverLogger logger)
  {
    this.connection = connection;
    this.logger = logger;
  }

  /**
   * The table's name as the destination is given it: "catalog.schema.name" with the parts that
   * are set.
   */
  public String resolveTableName(TableReference table)
  {
    return table.getFullName();
  }

  /**
   * Logs the message filled with args at the level; nothing when there is no log.
   */
  public void log(int level, String message, Object[] args)
  {
    if (this.logger != null)
      this.logger.log(level, ErrorMessage.QUERY_EXECUTION, MessageFormatter.format(message, args));
  }
}
