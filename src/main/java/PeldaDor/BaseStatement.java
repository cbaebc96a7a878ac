package PeldaDor;

import java.util.Hashtable;

/**
 * An executable statement of a connection, built by the statement factory from a parsed
 * statement. Its life: setConnection (initialize), setParsedStatement, prepare, then
 * execute(BindParams) for each execution, and close.
 */
public abstract class BaseStatement
{
  /** The parsed statement this statement runs. */
  public StatementWrapper parseInfo;
  /** 1 = SQL text, 4 = stored procedure name (as the ADO.NET command types). */
  public int commandType;

  protected DriverConnectionBase connection;
  protected BindParams bindParams;
  /** The handle its session prepared, reused while the cached plan stays. */
  protected PreparedStatementHandle preparedStatement;
  protected Object cachedPlan;
  /** Execution flags; bit 2 delays prepare until execution, bit 0x20 keeps the last insert result. */
  protected int flags;
  protected int state;
  /** When set, the statement checks that the connection allows its operation. */
  protected boolean checkAccess = true;
  /** When set, the target table's capabilities (IsInsertable...) are checked. */
  protected boolean checkTableCapabilities = true;
  /** When set, the rows of batch operations are kept in the result cache. */
  protected boolean cacheResults;
  /** When set, the result columns of batch operations are reset before each try. */
  protected boolean clearOnRetry;
  /** Flags of the StatementContext the statement is prepared with. */
  protected int bindOptions;
  /** The table the statement writes to. */
  protected TableReference targetTable;
  protected Hashtable<String, ColumnLookup> columnLookups;

  public BaseStatement()
  {
  }

  public void setConnection(DriverConnectionBase connection)
  {
    this.connection = connection;
    initialize();
  }

  public DriverConnectionBase getConnection()
  {
    return connection;
  }

  /**
   * Reads the connection's settings that the statement depends on.
   */
  public void initialize()
  {
  }

  public void setParsedStatement(StatementWrapper parseInfo)
  {
    this.parseInfo = parseInfo;
  }

  public StatementWrapper getParsedStatement()
  {
    return parseInfo;
  }

  public void setState(int state)
  {
    this.state = state;
  }

  public int getFlags()
  {
    return flags;
  }

  public Session getSession()
  {
    return connection.getSession();
  }

  public PreparedStatementHandle prepareStatement(Session session, StatementContext context) throws Exception
  {
    return session.prepare(context);
  }

  /**
   * Checks and readies the statement before its first execution.
   */
  public void prepare() throws Exception
  {
    if (normalizeStatement()) reparse(parseInfo);
    checkStatement();
  }

  /**
   * The tables a query reads must be in the source's catalog, and its plain columns (of the select
   * list and WHERE) in those tables, and the columns of derived tables in their select lists (the
   * ColumnResolver check); otherwise the statement fails before it runs. Queries on other
   * than plain source tables (subqueries, WITH, PIVOT, CROSS APPLY, system, temp, DUAL or passthrough tables) are
   * left to the engine.
   */
  protected void checkStatement() throws Exception
  {
    SelectStatement select = parseInfo == null ? null : parseInfo.getSelect();
    if (select == null || select instanceof SetOperationStatement || (select.getWith() != null && select.getWith().size() > 0)) return;
    // The columns read from derived tables must be among their select items.
    new ColumnResolver().visitStatement(select);
    ItemList<TableReference> tables = StatementClassifier.collectTables(select, null);
    for (JoinClause join : select.getJoins() == null ? new ItemList<JoinClause>() : select.getJoins())
      if (join.getTable() != null && !tables.contains(join.getTable())) tables.add(join.getTable());
    Hashtable<TableReference, ColumnDescriptor[]> columns = new Hashtable<TableReference, ColumnDescriptor[]>();
    for (TableReference t : tables)
    {
      String name = t.getName();
      if (!StatementClassifier.isTable(t) || name == null || t.getPivot() != null || t.getCrossApply() != null || MetaTables.isMetaTable(t.getCatalog(), t.getSchema(), name)
          || VirtualTable.matches(name) || StatementClassifier.isTempTable(name) || SpecialTables.isDualTable(t.getCatalog(), t.getSchema(), name)
          || SpecialTables.isPassthroughTable(t.getCatalog(), t.getSchema(), name)) return;
      ColumnDescriptor[] found = getMetadata().getColumns(t.getCatalog(), t.getSchema(), name);
      if (found == null || found.length == 0)
        throw ErrorFactory.create(ErrorCategory.STMT, "The table [{0}] does not exist.", t.getFullName());
      columns.put(t, found);
    }
    ItemList<ColumnExpression> used = new ItemList<ColumnExpression>();
    for (Object o : select.getColumns())
      if (o instanceof ColumnExpression && ((ColumnExpression)o).getExpression() == null) used.add((ColumnExpression)o);
    used.addAll(StatementClassifier.collectColumns(select.getWhere()));
    for (ColumnExpression column : used)
    {
      String qualifier = column.getTable() == null ? null : column.getTable().getName();
      boolean known = false;
      for (TableReference t : tables)
      {
        if (qualifier != null && !StringUtil.equalsIgnoreCase(qualifier, t.getAlias()) && !StringUtil.equalsIgnoreCase(qualifier, t.getName())) continue;
        for (ColumnDescriptor c : columns.get(t)) known |= StringUtil.equalsIgnoreCase(c.getName(), column.getName());
      }
      if (!known) throw ErrorFactory.create("Unknown column '{0}'.", qualifier == null ? column.getName() : qualifier + "." + column.getName());
    }
  }

  /**
   * Resolves what the statement works on.
   */
  protected void initStatement() throws Exception
  {
    targetTable = resolveTargetTable();
  }

  protected TableReference resolveTargetTable() throws Exception
  {
    Statement statement = parseInfo == null ? null : parseInfo.getStatement();
    return statement == null ? null : statement.getTable();
  }

  /**
   * The columns of the target table.
   */
  protected ColumnDescriptor[] getColumnMetas(MetadataSource metadata) throws Exception
  {
    return targetTable == null ? null : metadata.getColumns(targetTable.getCatalog(), targetTable.getSchema(), targetTable.getName());
  }

  /**
   * The columns of the statement's table, by its normalized name.
   */
  public Hashtable<String, ColumnLookup> getColumnLookups() throws Exception
  {
    if (columnLookups == null)
    {
      columnLookups = new Hashtable<String, ColumnLookup>();
      TableReference table = targetTable != null ? targetTable : resolveTargetTable();
      ColumnDescriptor[] columns = table == null ? null : getMetadata().getColumns(table.getCatalog(), table.getSchema(), table.getName());
      if (columns != null) columnLookups.put(StringUtil.normalizeName(table.getName()), new ColumnLookup(columns));
    }
    return columnLookups;
  }

  /**
   * Puts the bound values into the statement.
   */
  protected void bindStatement() throws Exception
  {
    if (bindParams != null && bindParams.size() > 0)
      StatementBinder.bindParameters(parseInfo, bindParams, connection.getParameterOptions());
  }

  protected int getBindOptions()
  {
    return bindOptions;
  }

  protected Object getBuildOptions()
  {
    return connection.getQueryOptions();
  }

  protected boolean hasNormalizationOptions()
  {
    return connection.getOption(ConfigOption.NormalizationOptions) != null;
  }

  /**
   * Applies the normalization steps of the plan to the statement.
   */
  protected void applyNormalization(StatementWrapper statement, NormalizationPlan plan) throws Exception
  {
    plan.modified |= statement.normalize(plan.getOptions(), connection);
  }

  /**
   * Readies a statement built for execution to write to the target table.
   */
  protected void finishExecutionTarget(StatementWrapper statement) throws Exception
  {
  }

  /**
   * Rewrites the statement into the form it runs in; true when it changed.
   */
  public boolean normalizeStatement() throws Exception
  {
    return false;
  }

  /**
   * Parses the statement again after its tree was changed: the tree is written as SQL first.
   */
  protected void reparse(StatementWrapper statement) throws Exception
  {
    this.parseInfo = StatementWrapper.parse(ExpressionFormatter.create(connection.getDialect()).formatStatement(statement.getStatement()));
  }

  /**
   * Called before each execution: the checks that depend on the bound values.
   */
  public void validate() throws Exception
  {
    rebuildToCall();
  }

  /**
   * Rewrites a procedure request into a CALL statement where the connection asks for it.
   */
  public void rebuildToCall() throws Exception
  {
  }

  protected void beforeExecute() throws Exception
  {
  }

  /**
   * Runs the statement through the connection's session.
   */
  public ExecResult execute() throws Exception
  {
    Session session = getSession();
    if (preparedStatement == null || cachedPlan == null)
      preparedStatement = prepareStatement(session, new StatementContext(parseInfo, getFlags()));
    return session.execute(preparedStatement, bindParams, getFlags());
  }

  protected ExecResult finishExecution(ExecResult result) throws Exception
  {
    return result;
  }

  /**
   * One execution with the given parameter values.
   */
  public ExecResult executeWith(BindParams params) throws Exception
  {
    if (state < 2 && (flags & 2) != 0) prepare();
    state = 2;
    this.bindParams = params;
    validate();
    beforeExecute();
    return finishExecution(execute());
  }

  /**
   * One execution for each set of parameter values; the update count of each.
   */
  public int[] executeBatch(java.util.List<BindParams> sets) throws Exception
  {
    int[] counts = new int[sets.size()];
    for (int i = 0; i < counts.length; i++)
    {
      ExecResult result = executeWith(sets.get(i));
      counts[i] = result.getUpdateCount();
      result.close();
    }
    return counts;
  }

  /**
   * 0 = no result, 1 = rows, 2 = an update count.
   */
  public int getResultKind()
  {
    return parseInfo != null && parseInfo.getSelect() != null ? 1 : 2;
  }

  /**
   * The catalog the statement reads table and procedure metadata from.
   */
  public MetadataSource getMetadata()
  {
    return connection;
  }

  /**
   * Metadata of the prepared statement: its parameters and columns.
   */
  public StatementMetaInfo getParameterInfo() throws Exception
  {
    return preparedStatement == null ? null : getSession().getMetaInfo(preparedStatement);
  }

  /**
   * Access 1 is reading; any other operation fails on a read-only connection.
   */
  protected void checkOperation(int access, String operation) throws Exception
  {
    if (access != 1 && connection.getBooleanProperty("ReadOnly", false))
      throw ErrorFactory.create(ErrorCategory.STMT, "The {0} operation is not allowed on a read-only connection.", operation);
  }

  /**
   * Drops the catalog metadata the sessions keep.
   */
  protected void resetCache() throws Exception
  {
    getSession().resetMetaData();
  }

  public void close() throws Exception
  {
    state = 3;
  }
}
