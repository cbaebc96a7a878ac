package PeldaDor;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * The data model over a database reached through JDBC: the source (URL, User and Password
 * connection properties) or the cache database (CacheURL, CacheUser, CachePassword). Statements go
 * to it as SQL text written from their parse tree in its dialect, which the source URL picks; as
 * an evaluator it tells the engine what of a statement the database cannot run.
 */
public class JdbcSession implements Session, QueryEvaluator
{
  private final DriverConnectionBase connection;
  private final Connection source;
  private boolean began;
  /** The dialect's writer of SQL (the DB2 profile), or null for the formatter of the dialect. */
  private final SqlDialect profile;
  private final ConnectionContext dialect;

  public JdbcSession(DriverConnectionBase connection, String url, String user, String password) throws Exception
  {
    this.connection = connection;
    if (StringUtil.isNullOrEmpty(url))
      throw ErrorFactory.create(ErrorCategory.STMT, "The connection property URL (the JDBC URL of the source database) is not set.");
    try
    {
      this.profile = profileFor(url);
      // The database's own driver registers itself for its URLs when its class is loaded.
      if (profile != null && url.toLowerCase().startsWith("jdbc:db2:")) Class.forName(profile.getDriverClassName());
      this.source = DriverManager.getConnection(url, user, password);
      this.dialect = dialectFor(url);
    }
    catch (Exception ex)
    {
      throw ErrorFactory.create(ErrorCategory.STMT, "Cannot connect to the source database {0}: {1}", url, StringUtil.getMessage(ex));
    }
  }

  /**
   * The JDBC connection to the database, for a bulk writer.
   */
  public Connection getConnection()
  {
    return source;
  }

  /**
   * The dialect of a source JDBC URL; H2 takes the dialect of its MODE.
   */
  public static ConnectionContext dialectFor(String url)
  {
    String u = url.toLowerCase();
    if (u.startsWith("jdbc:postgresql:") || u.contains(";mode=postgresql")) return new PostgreSqlDialect();
    if (u.startsWith("jdbc:sqlserver:") || u.contains(";mode=mssqlserver")) return new SqlServerDialect();
    if (u.startsWith("jdbc:oracle:") || u.contains(";mode=oracle")) return new OracleDialect();
    if (profileFor(url) != null) return profileFor(url).getContext();
    return new ConnectionContext();
  }

  private static SqlDialect profileFor(String url)
  {
    String u = url.toLowerCase();
    return u.startsWith("jdbc:db2:") || u.contains(";mode=db2") ? new Db2Dialect() : null;
  }

  public DatabaseMetaData getMetaData()
  {
    try
    {
      return source.getMetaData();
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Partial when the statement needs what the database lacks: a function that the engine has and
   * the database's function lists leave out, or a join, set operation, GROUP BY or subquery that
   * its metadata says it does not run, or a PIVOT or UNPIVOT, which the engine runs, or an UPDATE
   * joined with other tables (UPDATE ... FROM), which databases write each their own way or not at
   * all: the engine reads the rows and updates each. In native mode the database runs everything
   * as written.
   */
  @Override
  public EvaluationResult evaluateContext(StatementContext context) throws Exception
  {
    StatementWrapper query = context.getQuery();
    boolean[] lacks = { false };
    TableReference[] child = { null };
    DatabaseMetaData md = getMetaData();
    int width = md == null || md.getMaxColumnsInSelect() <= 0 ? Integer.MAX_VALUE : md.getMaxColumnsInSelect();
    if (!connection.isNativeMode() && query.getStatement() != null && !(query.getStatement() instanceof UnparsedStatement))
    {
      StatementWrapper copy = (StatementWrapper)query.clone();
      new TreeRewriter()
      {
        private void need(String feature)
        {
          lacks[0] |= !connection.supports(feature);
        }

        protected ColumnReferenceItem rewriteColumn(ColumnReferenceItem item) throws Exception
        {
          lacks[0] |= item instanceof FunctionColumn && ExpressionConverter.hasFunction(connection, item.getName())
              && !connection.hasSourceFunction(item.getName());
          if (item instanceof WindowFunctionColumn && ((WindowFunctionColumn)item).getBinding() != null)
            window((OverClause)((WindowFunctionColumn)item).getBinding());
          return super.rewriteColumn(item);
        }

        /**
         * The source runs a window function with its window, whose expressions are then the source's too.
         */
        private void window(OverClause over) throws Exception
        {
          for (Expression e : over.getPartitionBy()) rewriteExpression(e);
          for (OrderByItem o : over.getOrderBy()) rewriteSortKey(o);
        }

        protected JoinClause rewriteJoin(JoinClause join) throws Exception
        {
          need(join.getJoinType() == JoinType.FULL ? "joinsfull" : "joins");
          // No SQL database runs a semi or anti join as such, nor the engine's CROSS APPLY.
          lacks[0] |= join.getJoinType() == JoinType.LEFT_SEMI || join.getJoinType() == JoinType.LEFT_ANTI
              || CrossApplyRewriter.isCrossApplyAlias(join.getTable());
          return super.rewriteJoin(join);
        }

        protected TableReference rewriteTableReference(TableReference table) throws Exception
        {
          // A child table of the data model, which the source cannot read.
          if (table != null && table.getName() != null && table.getSubquery() == null && ChildTableLayout.find(JdbcSession.this, table.getSchema(), table.getName()) != null)
          {
            lacks[0] |= child[0] != null;
            child[0] = table;
          }
          return super.rewriteTableReference(table);
        }

        protected Condition rewriteCondition(Condition condition) throws Exception
        {
          if (condition instanceof QuantifiedCondition) need("subqueriesfull");
          if (condition instanceof ExistsExpression || condition instanceof InSubQueryExpression || condition instanceof SubqueryExpression)
            need("subqueries");
          return super.rewriteCondition(condition);
        }

        protected boolean rewriteNode(Statement node) throws Exception
        {
          if (node instanceof SetOperationStatement)
            need(((SetOperationStatement)node).getOperator() == SetOperator.UNION_ALL ? "unionall" : "union");
          if (node instanceof ScopeContext && ((ScopeContext)node).getTables().size() > 1) need("joins");
          if (node instanceof ScopeContext) for (Object w : ((ScopeContext)node).getWindowList()) window((OverClause)w);
          if (node instanceof SelectStatement && ((SelectStatement)node).getTable() != null && ((SelectStatement)node).getTable().getPivot() != null)
            lacks[0] = true;
          if (node instanceof UpdateStatement && ((UpdateStatement)node).getJoin() != null) lacks[0] = true;
          if (node instanceof SelectStatement && !((SelectStatement)node).getGroupBy().isEmpty()) need("groupby");
          // A select list wider than the database takes (getMaxColumnsInSelect).
          if (node instanceof SelectStatement && ((SelectStatement)node).getColumns().size() > width) lacks[0] = true;
          return super.rewriteNode(node);
        }
      }.rewriteRequest(copy);
      // execute reads a child table alone, with its columns and WHERE: the engine reads its rows
      // for a join, ORDER BY, DISTINCT, GROUP BY or HAVING, or an item other than a column.
      SelectStatement select = copy.getSelect();
      boolean columns = true;
      for (ColumnReferenceItem item : select == null ? new ItemList<ColumnReferenceItem>() : select.getColumns())
        columns &= item instanceof WildcardExpression || item.getClass() == ColumnExpression.class;
      lacks[0] |= child[0] != null && (select == null || select.getTable() != child[0] || !select.getJoins().isEmpty()
          || select instanceof ScopeContext && ((ScopeContext)select).getTables().size() > 1 || !select.getOrderBy().isEmpty()
          || select.isDistinct() || !select.getGroupBy().isEmpty() || select.getHaving() != null || !columns);
    }
    return new EvaluationResult(lacks[0] ? EvaluationState.Partial : EvaluationState.Complete);
  }

  @Override
  public PreparedStatementHandle prepare(StatementContext context)
  {
    return new EngineStatement(connection, context);
  }

  /**
   * A parsed statement goes to the source written from its tree in the source's dialect (one built
   * as a tree is written in the dialect it was built for); with QueryPassthrough, in native mode,
   * unparsed, and DROP DATABASE or USER (whose tree keeps no IF EXISTS) it goes as written.
   * Parameter markers go to the source as '?': a '?' takes the next parameter (?n the n-th), an
   * @name marker the parameter of that name, else the next parameter when it has no name (a marker
   * without one stays as written).
   */
  @Override
  public ExecResult execute(PreparedStatementHandle statement, BindParams params, int flags) throws Exception
  {
    // A query on a child table reads its parent table, one row per element of the array column.
    SelectStatement select = statement.getContext().getQuery().getSelect();
    TableReference table = select == null ? null : select.getTable();
    ChildTableLayout layout = table == null || table.getName() == null ? null : ChildTableLayout.find(this, table.getSchema(), table.getName());
    if (layout != null)
    {
      DataModelRowBuilder builder = new DataModelRowBuilder(connection, layout);
      builder.query = (SelectStatement)select.clone();
      ItemList<ColumnReferenceItem> all = new ItemList<ColumnReferenceItem>();
      for (ColumnDescriptor c : layout.getColumns(this)) all.add(new ColumnExpression(c.getName()));
      // The rows are made with all its columns, then the items asked are picked.
      builder.query.setColumns(all);
      builder.options.dialect = connection.getDialect();
      builder.translate();
      return builder.readRows(execute(prepare(new StatementContext(StatementWrapper.parse(builder.queryText.toString()), 1)), params, flags),
          select.hasWildcard() ? null : select.getColumns());
    }
    StatementWrapper query = statement.getContext().getQuery();
    String sql = query.getSql();
    boolean asWritten = statement.isPassThrough() || connection.getBooleanProperty("QueryPassthrough", false) || connection.isNativeMode()
        || query.getStatement() instanceof DropStatement;
    if (!asWritten && query.isParsed())
    {
      StatementWrapper numbered = numberLimits(query);
      sql = profile != null ? profile.toSql(numbered) : ExpressionFormatter.create(dialect).formatStatement(numbered.getStatement());
    }
    StringBuilder text = new StringBuilder();
    ArrayList<BindParam> bound = new ArrayList<BindParam>();
    int next = 0;
    for (int i = 0; i < sql.length(); i++)
    {
      char c = sql.charAt(i);
      if (c == '\'' || c == '"')
      {
        int end = sql.indexOf(c, i + 1);
        end = end < 0 ? sql.length() - 1 : end;
        text.append(sql, i, end + 1);
        i = end;
      }
      else if (c == '?')
      {
        int end = i + 1;
        while (end < sql.length() && Character.isDigit(sql.charAt(end))) end++;
        int index = end > i + 1 ? Integer.parseInt(sql.substring(i + 1, end)) - 1 : next++;
        text.append('?');
        bound.add(params != null && index < params.size() ? params.get(index) : null);
        i = end - 1;
      }
      else if (c == '@' && i + 1 < sql.length() && Character.isJavaIdentifierPart(sql.charAt(i + 1)))
      {
        int end = i + 1;
        while (end < sql.length() && Character.isJavaIdentifierPart(sql.charAt(end))) end++;
        BindParam p = find(params, sql.substring(i, end));
        if (p == null && params != null && next < params.size() && params.get(next) != null && params.get(next).getName() == null)
          p = params.get(next++);
        text.append(p == null ? sql.substring(i, end) : "?");
        if (p != null) bound.add(p);
        i = end - 1;
      }
      else text.append(c);
    }
    PreparedStatement ps = source.prepareStatement(text.toString());
    try
    {
      StatementInfo running = connection.getRunningStatement();
      if (running != null && running.getTimeout() > 0) ps.setQueryTimeout(running.getTimeout());
      for (int i = 0; i < bound.size(); i++)
      {
        BindParam p = bound.get(i);
        if (p == null) throw ErrorFactory.create(ErrorCategory.STMT, "Unable to bind the parameter: {0}.", i + 1);
        if (p.getValue() == null) ps.setNull(i + 1, p.getType());
        // The engine's timestamps go to the source as JDBC timestamps.
        else ps.setObject(i + 1, p.getValue() instanceof TimestampValue ? ((TimestampValue)p.getValue()).normalize() : p.getValue());
      }
      if (ps.execute()) return new JdbcResult(ps, ps.getResultSet(), -1);
      return new JdbcResult(ps, null, ps.getUpdateCount());
    }
    catch (Exception ex)
    {
      ps.close();
      throw ex;
    }
  }

  /**
   * The statement with a LIMIT and OFFSET '?' written as ?n, n their place among its parameters
   * (the others, then LIMIT, then OFFSET), since a dialect may write them before the others (TOP)
   * or OFFSET before LIMIT.
   */
  private static StatementWrapper numberLimits(StatementWrapper query)
  {
    SelectStatement select = query.getSelect();
    if (select == null || !isMarker(select.getLimit()) && !isMarker(select.getOffset())) return query;
    StatementWrapper copy = (StatementWrapper)query.clone();
    int n = 0;
    for (Expression e : select.getParameters()) n += isMarker(e) ? 1 : 0;
    if (isMarker(select.getLimit())) copy.getSelect().setLimit(((BoundValue)select.getLimit()).withName("?" + ++n));
    if (isMarker(select.getOffset())) copy.getSelect().setOffset(((BoundValue)select.getOffset()).withName("?" + ++n));
    return copy;
  }

  private static boolean isMarker(Expression e)
  {
    return e instanceof BoundValue && "?".equals(((BoundValue)e).getParameterName());
  }

  /**
   * The parameter named @name or name, matched without case.
   */
  private static BindParam find(BindParams params, String marker)
  {
    for (int i = 0; params != null && i < params.size(); i++)
    {
      String name = params.get(i) == null ? null : params.get(i).getName();
      if (name != null && (name.equalsIgnoreCase(marker) || name.equalsIgnoreCase(marker.substring(1)))) return params.get(i);
    }
    return null;
  }

  @Override
  public Session getDataModel()
  {
    return null;
  }

  /**
   * With CacheMetadataTables, the source's tables are kept in a table of the cache database and
   * read there again: the source's whole list, stored once.
   */
  @Override
  public TableInfo[] getTables(String catalog, String schema, String table, String[] types) throws Exception
  {
    if (connection.getDataSource() != this || connection.getProperty("CacheURL") == null || !connection.getBooleanOption(ConfigOption.CacheMetadataTables, true))
      return listTables(catalog, schema, table, types);
    TableInfo[] tables = new DatabaseMetadataQueries(TableReference.builder("CACHE_METADATA").build())
        .cacheTables(connection.getSession(false), () -> listTables(null, null, null, null), catalog, schema, table, types);
    // As in listTables, a name that finds none is looked up again as the source stores names.
    if (tables.length == 0 && table != null && !table.equals(fold(table)))
      return getTables(fold(catalog), fold(schema), fold(table), types);
    return tables;
  }

  private TableInfo[] listTables(String catalog, String schema, String table, String[] types) throws Exception
  {
    ArrayList<TableInfo> list = new ArrayList<TableInfo>();
    try (ResultSet rs = source.getMetaData().getTables(catalog, schema, table == null ? "%" : table, types))
    {
      // A table of the source is read in the folder of the Location property, when it is set.
      String location = connection.getProperty("Location") == null ? null : "Location=" + connection.getProperty("Location");
      // A table's type is TABLE, as callers ask for it, where the source says BASE TABLE.
      while (rs.next())
        list.add(new TableInfo(rs.getString(1), rs.getString(2), rs.getString(3), "BASE TABLE".equals(rs.getString(4)) ? "TABLE" : rs.getString(4), location, rs.getString(5), false, null));
    }
    if (list.isEmpty() && table != null && !table.equals(fold(table)))
      return listTables(fold(catalog), fold(schema), fold(table), types);
    return list.toArray(new TableInfo[0]);
  }

  @Override
  public ColumnDescriptor[] getColumns(String catalog, String schema, String table, String column) throws Exception
  {
    ArrayList<ColumnDescriptor> list = new ArrayList<ColumnDescriptor>();
    DatabaseMetaData md = source.getMetaData();
    try (ResultSet rs = md.getColumns(catalog, schema, table == null ? "%" : table, column == null ? "%" : column))
    {
      while (rs.next())
      {
        String name = rs.getString("COLUMN_NAME");
        ColumnDescriptor c = new ColumnDescriptor(name, name, name, name, rs.getInt("DATA_TYPE"), rs.getString("TYPE_NAME"));
        c.catalogName = rs.getString("TABLE_CAT");
        c.schemaName = rs.getString("TABLE_SCHEM");
        c.tableName = rs.getString("TABLE_NAME");
        c.precision = rs.getInt("COLUMN_SIZE");
        c.scale = rs.getInt("DECIMAL_DIGITS");
        c.nullability = rs.getInt("NULLABLE");
        c.ordinal = rs.getInt("ORDINAL_POSITION");
        c.autoGenerated = "YES".equals(rs.getString("IS_AUTOINCREMENT"));
        if (rs.getString("COLUMN_DEF") != null) c.properties.put("default", rs.getString("COLUMN_DEF"));
        list.add(c);
      }
    }
    if (list.isEmpty() && table != null && !table.equals(fold(table)))
      return getColumns(fold(catalog), fold(schema), fold(table), fold(column));
    ChildTableLayout layout = list.isEmpty() && table != null ? ChildTableLayout.find(this, schema, table) : null;
    if (layout != null)
      return layout.getColumns(this);
    // The key columns and references of a table are read once; its columns come together.
    String read = null;
    java.util.HashMap<String, String> keys = new java.util.HashMap<String, String>();
    for (ColumnDescriptor c : list)
    {
      if (!(c.catalogName + "." + c.schemaName + "." + c.tableName).equals(read))
      {
        read = c.catalogName + "." + c.schemaName + "." + c.tableName;
        keys.clear();
        for (PrimaryKeyInfo key : getPrimaryKeys(c.catalogName, c.schemaName, c.tableName)) keys.put(key.getColumn(), "");
        for (ForeignKeyInfo key : getForeignKeys(c.catalogName, c.schemaName, c.tableName, 1))
          keys.put("." + key.getForeignColumn(), key.getParentTable() + "." + key.getParentColumn());
      }
      c.key = keys.containsKey(c.columnName);
      c.reference = keys.get("." + c.columnName);
    }
    return list.toArray(new ColumnDescriptor[0]);
  }

  /**
   * An unquoted name as the source stores it (upper or lower case); used when nothing has the
   * name as written.
   */
  private String fold(String name) throws Exception
  {
    DatabaseMetaData md = source.getMetaData();
    if (name == null) return null;
    return md.storesUpperCaseIdentifiers() ? name.toUpperCase() : md.storesLowerCaseIdentifiers() ? name.toLowerCase() : name;
  }

  @Override
  public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception
  {
    ArrayList<PrimaryKeyInfo> list = new ArrayList<PrimaryKeyInfo>();
    try (ResultSet rs = source.getMetaData().getPrimaryKeys(catalog, schema, table))
    {
      while (rs.next())
        list.add(new PrimaryKeyInfo(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getInt(5), rs.getString(6)));
    }
    if (list.isEmpty() && table != null && !table.equals(fold(table))) return getPrimaryKeys(fold(catalog), fold(schema), fold(table));
    return list.toArray(new PrimaryKeyInfo[0]);
  }

  /**
   * With foreignType 0 the keys that refer to the table (the parent), with 1 the keys the table
   * holds.
   */
  @Override
  public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int foreignType) throws Exception
  {
    ArrayList<ForeignKeyInfo> list = new ArrayList<ForeignKeyInfo>();
    DatabaseMetaData md = source.getMetaData();
    try (ResultSet rs = foreignType == 0 ? md.getExportedKeys(catalog, schema, table) : md.getImportedKeys(catalog, schema, table))
    {
      while (rs.next())
        list.add(new ForeignKeyInfo(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6),
            rs.getString(7), rs.getString(8), rs.getInt(9), rs.getString(12), rs.getString(13), rs.getInt(10), rs.getInt(11)));
    }
    if (list.isEmpty() && table != null && !table.equals(fold(table))) return getForeignKeys(fold(catalog), fold(schema), fold(table), foreignType);
    return list.toArray(new ForeignKeyInfo[0]);
  }

  /**
   * The table's key columns are its first index, unique, as IndexMetadataReader reports it; the
   * source's own indexes follow, but for its index over just those columns.
   */
  @Override
  public IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception
  {
    java.util.HashMap<String, Object> request = new java.util.HashMap<String, Object>();
    request.put("connection", connection);
    request.put("catalogName", catalog);
    request.put("schemaName", schema);
    request.put("tableName", table);
    MetadataRecord record = new MetadataRecord(request);
    new IndexMetadataReader().execute(record);
    ArrayList<IndexInfo> list = new ArrayList<IndexInfo>();
    java.util.HashSet<String> keys = new java.util.HashSet<String>();
    for (java.util.Map<String, String> row : record.getRows())
    {
      // The key's rows come in the table's column order; each keeps its place in the key (KEY_SEQ).
      int position = 0;
      for (PrimaryKeyInfo key : getPrimaryKeys(row.get("BaseCatalogName"), row.get("BaseSchemaName"), row.get("TableName")))
        if (key.getColumn().equals(row.get("ColumnName"))) position = key.getKeySeq();
      list.add(new IndexInfo(row.get("BaseCatalogName"), row.get("BaseSchemaName"), row.get("TableName"), row.get("IndexName"),
          row.get("ColumnName"), Boolean.parseBoolean(row.get("IsUnique")), position));
      keys.add(row.get("ColumnName"));
    }
    java.util.LinkedHashMap<String, java.util.HashSet<String>> columns = new java.util.LinkedHashMap<String, java.util.HashSet<String>>();
    IndexInfo[] indexes = readIndexes(catalog, schema, table);
    for (IndexInfo index : indexes)
      columns.computeIfAbsent(index.getIndexName(), name -> new java.util.HashSet<String>()).add(index.getColumn());
    for (IndexInfo index : indexes)
      if (!index.isUnique() || !columns.get(index.getIndexName()).equals(keys)) list.add(index);
    return list.toArray(new IndexInfo[0]);
  }

  private IndexInfo[] readIndexes(String catalog, String schema, String table) throws Exception
  {
    ArrayList<IndexInfo> list = new ArrayList<IndexInfo>();
    try (ResultSet rs = source.getMetaData().getIndexInfo(catalog, schema, table, false, true))
    {
      while (rs.next())
        if (rs.getString("COLUMN_NAME") != null)
          list.add(new IndexInfo(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString("INDEX_NAME"), rs.getString("COLUMN_NAME"),
              !rs.getBoolean("NON_UNIQUE"), rs.getInt("ORDINAL_POSITION")));
    }
    if (list.isEmpty() && table != null && !table.equals(fold(table))) return readIndexes(fold(catalog), fold(schema), fold(table));
    return list.toArray(new IndexInfo[0]);
  }

  @Override
  public ProcedureInfo[] getProcedures(String catalog, String schema, String procedure) throws Exception
  {
    return routines(source.getMetaData().getProcedures(catalog, schema, procedure == null ? "%" : procedure), "PROCEDURE_TYPE");
  }

  @Override
  public ProcedureInfo[] getFunctions(String catalog, String schema, String function) throws Exception
  {
    return routines(source.getMetaData().getFunctions(catalog, schema, function == null ? "%" : function), "FUNCTION_TYPE");
  }

  /**
   * The procedures or functions of a catalog call's rows, with the kind in the given column.
   */
  private static ProcedureInfo[] routines(ResultSet rs, String typeColumn) throws Exception
  {
    ArrayList<ProcedureInfo> list = new ArrayList<ProcedureInfo>();
    try (rs)
    {
      while (rs.next())
        list.add(new ProcedureInfo(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString("REMARKS"), rs.getString(typeColumn), null));
    }
    return list.toArray(new ProcedureInfo[0]);
  }

  @Override
  public SchemaInfo[] getSchemas() throws Exception
  {
    ArrayList<SchemaInfo> list = new ArrayList<SchemaInfo>();
    try (ResultSet rs = source.getMetaData().getSchemas())
    {
      while (rs.next())
        list.add(new SchemaInfo(rs.getString(2), rs.getString(1), null));
    }
    return list.toArray(new SchemaInfo[0]);
  }

  @Override
  public TypeInfo[] getTypeInfo(String nullableType) throws Exception
  {
    ArrayList<TypeInfo> list = new ArrayList<TypeInfo>();
    try (ResultSet rs = source.getMetaData().getTypeInfo())
    {
      while (rs.next())
        list.add(new TypeInfo(rs.getString(1), rs.getInt(2), rs.getInt(3)));
    }
    return list.toArray(new TypeInfo[0]);
  }

  /**
   * A parameter without a default value that may not be null is required.
   */
  @Override
  public ProcedureParameter[] getProcedureColumns(String catalog, String schema, String procedure) throws Exception
  {
    ArrayList<ProcedureParameter> list = new ArrayList<ProcedureParameter>();
    try (ResultSet rs = source.getMetaData().getProcedureColumns(catalog, schema, procedure, "%"))
    {
      while (rs.next())
      {
        String dflt = rs.getString("COLUMN_DEF");
        java.util.Hashtable<String, Object> attributes = new java.util.Hashtable<String, Object>();
        if (dflt != null) attributes.put("default", dflt);
        list.add(new ProcedureParameter(rs.getInt("ORDINAL_POSITION"), rs.getString("COLUMN_NAME"), rs.getString("PROCEDURE_CAT"),
            rs.getString("PROCEDURE_SCHEM"), rs.getString("PROCEDURE_NAME"), rs.getString("COLUMN_NAME"), rs.getInt("COLUMN_TYPE"),
            rs.getInt("DATA_TYPE"), rs.getString("TYPE_NAME"), rs.getInt("LENGTH"), rs.getInt("SCALE"), rs.getInt("NULLABLE"),
            dflt == null && rs.getInt("NULLABLE") == 0, dflt, rs.getString("REMARKS"), attributes));
      }
    }
    if (list.isEmpty() && procedure != null && !procedure.equals(fold(procedure))) return getProcedureColumns(fold(catalog), fold(schema), fold(procedure));
    return list.toArray(new ProcedureParameter[0]);
  }

  @Override
  public boolean getAutoCommit() throws Exception
  {
    return source.getAutoCommit();
  }

  @Override
  public void setAutoCommit(boolean enabled) throws Exception
  {
    source.setAutoCommit(enabled);
  }

  /**
   * A transaction that BEGIN starts in auto-commit mode ends with COMMIT or ROLLBACK, and
   * auto-commit comes back.
   */
  @Override
  public void beginTransaction() throws Exception
  {
    began = source.getAutoCommit();
    source.setAutoCommit(false);
  }

  @Override
  public void commitTransaction() throws Exception
  {
    if (!source.getAutoCommit()) source.commit();
    if (began) source.setAutoCommit(true);
    began = false;
  }

  @Override
  public void rollbackTransaction() throws Exception
  {
    if (!source.getAutoCommit()) source.rollback();
    if (began) source.setAutoCommit(true);
    began = false;
  }

  @Override
  public void setIsolationLevel(int level) throws Exception
  {
    source.setTransactionIsolation(level);
  }

  @Override
  public void applyTransactionFlag(PreparedStatementHandle statement)
  {
  }

  @Override
  public void resetMetaData()
  {
  }

  @Override
  public void flushDataModel()
  {
  }

  @Override
  public void closeDataModel() throws Exception
  {
    source.close();
  }
}
