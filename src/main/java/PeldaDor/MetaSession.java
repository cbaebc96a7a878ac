package PeldaDor;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * The data model of a connection's meta connection: it answers the driver's own tables
 * (sys_sqlinfo, sys_schema_files, DUMMY and INFORMATION_SCHEMA.PARAMETERS and TABLE_CONSTRAINTS)
 * from the connection it belongs to; the catalog calls on other tables go to that connection.
 */
public class MetaSession implements MetaDataSource, ContextSession, QueryEvaluator
{
  private static final String[] PARAMETER_COLUMNS = { "SPECIFIC_CATALOG", "SPECIFIC_SCHEMA", "SPECIFIC_NAME",
    "ORDINAL_POSITION", "PARAMETER_MODE", "PARAMETER_NAME", "DATA_TYPE", "CHARACTER_MAXIMUM_LENGTH",
    "CHARACTER_OCTET_LENGTH", "NUMERIC_PRECISION", "NUMERIC_SCALE", "CHARACTER_SET_NAME", "COLLATION_NAME",
    "DTD_IDENTIFIER", "ROUTINE_TYPE" };
  private static final String[] CONSTRAINT_COLUMNS = { "CONSTRAINT_SCHEMA", "CONSTRAINT_NAME", "TABLE_SCHEMA",
    "TABLE_NAME", "CONSTRAINT_TYPE" };

  private final DriverConnectionBase connection;

  public MetaSession(DriverConnectionBase connection)
  {
    this.connection = connection;
  }

  /**
   * The connection whose settings and catalog the tables report.
   */
  @Override
  public Object getContext()
  {
    return connection;
  }

  @Override
  public Session getDataModel()
  {
    return connection.getSession();
  }

  @Override
  public PreparedStatementHandle prepare(StatementContext context)
  {
    return new EngineStatement(connection, context);
  }

  /**
   * The table of the name, or null when it is not one of this session's.
   */
  private static SystemTable systemTable(String name) throws Exception
  {
    if ("sys_sqlinfo".equalsIgnoreCase(name)) return new SysSqlInfo();
    return "sys_schema_files".equalsIgnoreCase(name) ? new SysSchemaFilesTable() : null;
  }

  private static String[] infoSchemaColumns(String schema, String name)
  {
    if (!"INFORMATION_SCHEMA".equalsIgnoreCase(schema)) return null;
    return "PARAMETERS".equalsIgnoreCase(name) ? PARAMETER_COLUMNS : "TABLE_CONSTRAINTS".equalsIgnoreCase(name) ? CONSTRAINT_COLUMNS : null;
  }

  @Override
  public ColumnDescriptor[] getColumns(String catalog, String schema, String table, String column) throws Exception
  {
    SystemTable system = systemTable(table);
    String[] names = infoSchemaColumns(schema, table);
    if (system != null) return system.columnMeta;
    if (VirtualTable.matches(table)) return VirtualTable.getSchemaReader().getColumns();
    if (names == null) return connection.getSession().getColumns(catalog, schema, table, column);
    ColumnDescriptor[] columns = new ColumnDescriptor[names.length];
    for (int i = 0; i < names.length; i++) columns[i] = new ColumnDescriptor(names[i], Types.VARCHAR);
    return columns;
  }

  /**
   * Complete for a lone read of one of the tables whose WHERE the table applies itself (none, or
   * its lookup), of its columns (DUMMY evaluates its select list); otherwise Partial, and the
   * engine reads the tables' rows and makes the rest of the query.
   */
  @Override
  public EvaluationResult evaluateContext(StatementContext context) throws Exception
  {
    SelectStatement select = context.getQuery().getSelect();
    boolean lone = select != null && !(select instanceof SetOperationStatement) && StatementClassifier.collectTables(select, null).size() <= 1
        && select.getJoins().isEmpty() && select.getOrderBy().isEmpty() && !select.isDistinct() && select.getGroupBy().isEmpty() && select.getHaving() == null;
    TableReference table = lone ? select.getTable() : null;
    // A query without a table (the engine's read of DUMMY) reads DUMMY.
    if (!lone || table == null || VirtualTable.matches(table.getName()))
      return new EvaluationResult(lone && select.getWhere() == null ? EvaluationState.Complete : EvaluationState.Partial);
    // The columns each table looks up by (sys_sqlinfo also by LIKE, in a lone comparison).
    SystemTable system = systemTable(table.getName());
    String[] lookups = system instanceof SysSqlInfo ? new String[] { "NAME", "VALUE" } : system != null ? new String[] { "CatalogName", "SchemaName", "Name" }
        : infoSchemaColumns(table.getSchema(), table.getName()) == PARAMETER_COLUMNS ? new String[] { "SPECIFIC_NAME" } : new String[] { "TABLE_SCHEMA", "TABLE_NAME" };
    boolean complete = applies(new ArrayList<String>(Arrays.asList(lookups)), system instanceof SysSqlInfo, select.getWhere());
    for (ColumnReferenceItem item : complete ? select.getColumns() : new ItemList<ColumnReferenceItem>())
      complete &= item instanceof WildcardExpression || item.getClass() == ColumnExpression.class;
    return new EvaluationResult(complete ? EvaluationState.Complete : EvaluationState.Partial);
  }

  /**
   * Whether the table's rows are those of the condition: none, or = (or LIKE) of a lookup column
   * to a value, ANDed unless the table takes one comparison alone; a column is looked up once.
   */
  private static boolean applies(List<String> lookups, boolean alone, Expression condition)
  {
    if (condition instanceof LogicalCondition && ((LogicalCondition)condition).getOperator() == LogicalOperator.And && !alone)
      return applies(lookups, alone, ((LogicalCondition)condition).getLeft()) && applies(lookups, alone, ((LogicalCondition)condition).getRight());
    if (condition == null) return true;
    if (!(condition instanceof OperatorExpression) || !(((OperatorExpression)condition).getLeft() instanceof ColumnExpression)
        || !(((OperatorExpression)condition).getRight() instanceof BoundValue)) return false;
    ComparisonOperator operator = ((OperatorExpression)condition).getOperator();
    return lookups.removeIf(((OperatorExpression)condition).getColumnName()::equalsIgnoreCase)
        && (operator == ComparisonOperator.EQUAL || alone && operator == ComparisonOperator.LIKE);
  }

  @Override
  public ExecResult execute(PreparedStatementHandle statement, BindParams params, int flags) throws Exception
  {
    SelectStatement select = statement.getContext().getQuery().getSelect();
    TableReference table = select.getTable();
    if (table == null || VirtualTable.matches(table.getName())) return dummy(select, VirtualTable.getSchemaReader().getColumns());
    SystemTable system = systemTable(table.getName());
    if (system != null) return new ListResultSet(system.columnMeta, system.listRows(this, select, params), null);
    ColumnDescriptor[] columns = getColumns(table.getCatalog(), table.getSchema(), table.getName(), null);
    boolean parameters = infoSchemaColumns(table.getSchema(), table.getName()) == PARAMETER_COLUMNS;
    InfoSchemaTable info = parameters ? new ParameterInfoTable(schemas(), columns) : new PrimaryKeyMetadataQuery(schemas(), columns);
    info.schemaName = SystemTable.findValue(select.getWhere(), "TABLE_SCHEMA", params);
    info.tableName = SystemTable.findValue(select.getWhere(), "TABLE_NAME", params);
    info.procedureName = SystemTable.findValue(select.getWhere(), "SPECIFIC_NAME", params);
    info.logger = connection.getLogger();
    return info.buildRows();
  }

  /**
   * The one row of DUMMY under the select list: its column (null) or a value the engine evaluates.
   */
  private ExecResult dummy(SelectStatement select, ColumnDescriptor[] columns) throws Exception
  {
    List<Object[]> row = new ArrayList<Object[]>();
    row.add(new Object[1]);
    ItemList items = select.getColumns();
    int[] indexes = new int[items.size()];
    EvaluationNode[] nodes = new EvaluationNode[items.size()];
    ColumnDescriptor[] projected = new ColumnDescriptor[items.size()];
    for (int i = 0; i < items.size(); i++)
    {
      ColumnReferenceItem item = (ColumnReferenceItem)items.get(i);
      indexes[i] = item.getExpression() == null && VirtualTable.matches(item.getName()) ? 0 : -1;
      nodes[i] = indexes[i] < 0 ? new ExpressionConverter(connection).convert(item) : null;
      projected[i] = new ColumnDescriptor(item.getDisplayName() == null ? VirtualTable.NAME : item.getDisplayName(), Types.VARCHAR);
    }
    return new ProjectedResult(new SharedReader(columns, row), indexes, nodes, projected);
  }

  /**
   * One catalog entry per schema of the source (its own INFORMATION_SCHEMA left out).
   */
  private SchemaContext schemas() throws Exception
  {
    Session session = connection.getSession();
    TreeSet<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    for (SchemaInfo schema : session.getSchemas())
      if (schema.getSchema() != null) names.add(schema.getSchema());
    names.remove("INFORMATION_SCHEMA");
    SchemaContext context = new SchemaContext();
    for (String name : names) context.entries.add(new CatalogEntry(name, new SchemaMetadata(session, name)));
    return context;
  }

  /**
   * The metadata of one schema of the source.
   */
  private static class SchemaMetadata implements CatalogEntry.Metadata
  {
    private final Session session;
    private final String schema;

    SchemaMetadata(Session session, String schema)
    {
      this.session = session;
      this.schema = schema;
    }

    public ProcedureInfo[] getProcedures(String schema, String name) throws Exception
    {
      return session.getProcedures(null, this.schema, name);
    }

    public ProcedureParameter[] getProcedureParameters(String catalog, String schema, String procedure) throws Exception
    {
      return session.getProcedureColumns(catalog, this.schema, procedure);
    }

    public TableInfo[] getTables(String catalog, String schema, String table) throws Exception
    {
      return session.getTables(catalog, this.schema, table, new String[] { "TABLE" });
    }

    public ColumnDescriptor[] getColumns(String catalog, String schema, String table) throws Exception
    {
      return session.getColumns(catalog, this.schema, table, null);
    }
  }
}
