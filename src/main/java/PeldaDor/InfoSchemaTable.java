package PeldaDor;

/**
 * A table of INFORMATION_SCHEMA, built from the catalogs of a schema context. The filters
 * procedureName, schemaName and tableName narrow the rows when set; lookup errors go to the
 * logger when there is one.
 */
abstract class InfoSchemaTable
{
  protected final SchemaContext schemas;
  protected final ColumnDescriptor[] columns;
  protected ConnectionSettings settings;
  protected Statement statement;
  protected String procedureName;
  protected String schemaName;
  protected String tableName;
  protected DriverLogger logger;
  protected ErrorMessage logSource = ErrorMessage.QUERY_EXECUTION;

  public InfoSchemaTable(SchemaContext schemas, ColumnDescriptor[] columns)
  {
    this.schemas = schemas;
    this.columns = columns;
  }

  public SchemaContext getSchemaContext()
  {
    return this.schemas;
  }

  public abstract ExecResult buildRows() throws Exception;
}
