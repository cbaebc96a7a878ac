package PeldaDor;

/**
 * A destination database of the cache and replication, reached through its own JDBC driver: what
 * it accepts (its capabilities), the SQL it is sent and how results are written into its tables.
 * A subclass names the product and adjusts the capabilities in configure().
 */
public abstract class DriverBase
{
  protected final DriverConnection connection;
  protected Capabilities capabilities;

  /**
   * What the destination accepts. The defaults are those of a plain SQL database.
   */
  public static class Capabilities
  {
    public String[] statements = { "SELECT", "INSERT", "UPDATE", "DELETE", "CREATE", "DROP" };
    public boolean supportsAlterTable;
    public boolean supportsTransactions = true;
    public boolean supportsAddColumn;
    /** Set when the destination's settings are given here rather than read from the database. */
    public boolean customized;
  }

  public DriverBase(DriverConnection connection)
  {
    this.connection = connection;
  }

  public abstract String getProductName();

  /**
   * Sets up the capabilities; reconfigure is set when it runs again for the same connection.
   */
  protected void configure(boolean reconfigure) throws Exception
  {
    this.capabilities = createCapabilities();
  }

  protected Capabilities createCapabilities()
  {
    return new Capabilities();
  }

  /**
   * The SQL text of the statement for the destination.
   */
  public String rewriteStatement(Statement statement) throws Exception
  {
    return ExpressionFormatter.getInstance().formatStatement(statement);
  }

  /**
   * How the result is written into the table, with the options as given.
   */
  public ResultPlan rewriteTable(ExecResult result, TableReference table, ColumnOptions options) throws Exception
  {
    return new ResultPlan(result, table, options);
  }

  /**
   * The destination table's columns, or only the one named when column is set.
   */
  protected ColumnDescriptor[] getTableColumns(String catalog, String schema, String table, String column) throws Exception
  {
    ColumnDescriptor[] columns = this.connection.getColumns(catalog, schema, table);
    if (column == null)
      return columns;
    for (ColumnDescriptor c : columns)
      if (StringUtil.equalsIgnoreCase(c.getName(), column))
        return new ColumnDescriptor[] { c };
    return new ColumnDescriptor[0];
  }

  /**
   * Logs the message, filled with args, at the level on the connection's log under the title.
   */
  protected void report(int level, String title, String message, Object[] args)
  {
    if (this.connection instanceof DriverConnectionBase)
      ((DriverConnectionBase) this.connection).log(level, ErrorMessage.GENERAL_WARNING, title + ": " + MessageFormatter.format(message, args));
  }

  /**
   * The language messages are given in: the connection's "Language" property.
   */
  protected String getLanguage()
  {
    return this.connection.getProperty("Language");
  }
}
