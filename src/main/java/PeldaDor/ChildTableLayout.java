package PeldaDor;

/**
 * A child table of the relational data model: the rows of one collection column of a parent
 * table, laid out by kind.
 */
public class ChildTableLayout
{
  private final String alias;
  private final String schema;
  private final String tableName;
  private final String columnName;
  private final LayoutKind kind;

  /**
   * tableName is the child table, columnName the parent's collection column and alias the
   * parent table the query reads.
   */
  public ChildTableLayout(String alias, String schema, String tableName, String columnName, LayoutKind kind)
  {
    this.alias = alias;
    this.schema = schema;
    this.tableName = tableName;
    this.columnName = columnName;
    this.kind = kind;
  }

  public String getAlias()
  {
    return this.alias;
  }

  public String getSchema()
  {
    return this.schema;
  }

  public String getTableName()
  {
    return this.tableName;
  }

  public String getColumnName()
  {
    return this.columnName;
  }

  public LayoutKind getKind()
  {
    return this.kind;
  }
}
