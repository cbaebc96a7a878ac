package PeldaDor;

import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

/**
 * CACHE [table] [SELECT ...]: copies source rows into the cache database (CacheURL, CacheUser and
 * CachePassword properties), into a table made from the rows' columns when there is none; a row
 * whose source key is in the table already replaces it. The count is that of the rows copied. The
 * cache is written through its destination: a Kafka or CDS database through their drivers, SQL
 * Server in bulk. A statement other than CACHE (the autocache setting) runs as it is.
 */
public class CacheStatement extends BaseStatement
{
  @Override
  public ExecResult execute() throws Exception
  {
    CopyStatement copy = parseInfo.getCache() != null ? parseInfo.getCache() : parseInfo.getReplicate();
    if (copy == null) return super.execute();
    SelectStatement select = (SelectStatement)copy.getSelect().clone();
    TableReference source = select.getTable();
    TableReference table = copy.getTable() != null ? copy.getTable() : TableReference.builder(source.getName()).build();
    ColumnDescriptor[] sourceColumns = connection.getColumns(source.getCatalog(), source.getSchema(), source.getName());
    ColumnOptions options = new ColumnOptions();
    BindParams params = new BindParams();
    for (int i = 0; bindParams != null && i < bindParams.size(); i++) params.add(bindParams.get(i));
    restrict(select, table, sourceColumns, options, params);
    Session session = getSession();
    ExecResult rows = session.execute(session.prepare(new StatementContext(new StatementWrapper(connection.getDialect(), select, ParseMode.SELECT), 1)), params, 0);

    String url = connection.getProperty("CacheURL");
    Session cacheSession = connection.getSession(false);
    SqlConnectionContext cache = new SqlConnectionContext(null);
    cache.setProperty("URL", url);
    cache.setDialect(JdbcSession.dialectFor(url));
    cache.setDataSource(cacheSession);
    cache.setConnectionHandle(cacheSession);
    String driver = DriverManager.getDriver(url).getClass().getName();
    DriverBase destination = KafkaDriver.acceptsUrl(url) ? new KafkaDriver(cache)
        : CdsConnectionProperties.isCdsDriver(driver) ? new CdsConnectionProperties(cache)
        : new DriverBase(cache) { public String getProductName() { return driver; } };
    destination.configure(false);
    ResultPlan plan = destination.rewriteTable(rows, table, options);
    MaxResultSet tracked = new MaxResultSet(plan.result, plan.options);
    ColumnDescriptor[] columns = tracked.getColumns();
    List<Object[]> list = new ArrayList<Object[]>();
    try
    {
      while (tracked.next())
      {
        Object[] row = new Object[columns.length];
        for (int i = 0; i < row.length; i++) row[i] = tracked.getObject(i);
        list.add(row);
      }
    }
    finally
    {
      tracked.close();
    }

    if (destination.getTableColumns(table.getCatalog(), table.getSchema(), table.getName(), null).length == 0)
    {
      ItemList definitions = new ItemList();
      for (ColumnDescriptor c : columns) definitions.add(ColumnFactory.fromMeta(c));
      VirtualStatement create = new VirtualStatement(plan.table);
      create.setColumns(definitions);
      run(cacheSession, destination.rewriteStatement(create), new BindParams());
    }
    // The cached rows of the copied rows' keys go first.
    ItemList<ColumnReferenceItem> keys = new ItemList<ColumnReferenceItem>();
    List<Integer> keyIndexes = new ArrayList<Integer>();
    for (int i = 0; i < columns.length; i++)
    {
      for (ColumnDescriptor c : sourceColumns)
      {
        if (c.isKey() && StringUtil.equalsIgnoreCase(c.getName(), columns[i].getName()))
        {
          keys.add(new ColumnExpression(columns[i].getName()));
          keyIndexes.add(i);
        }
      }
    }
    if (keys.size() > 0 && StringUtil.containsIgnoreCase(destination.capabilities.statements, "DELETE"))
    {
      DeleteStatement delete = new DeleteStatement(null);
      delete.setTable(plan.table);
      delete.setWhere(equalities(keys));
      String sql = destination.rewriteStatement(delete);
      for (Object[] row : list)
      {
        BindParams values = new BindParams();
        for (int i = 0; i < keyIndexes.size(); i++) values.add(new BindParam("p" + i, columns[keyIndexes.get(i)].getType(), row[keyIndexes.get(i)]));
        run(cacheSession, sql, values);
      }
    }
    if (cache.getDialect() instanceof SqlServerDialect)
    {
      SqlServerBulkWriter writer = new SqlServerBulkWriter();
      writer.initialize(new BulkWriteContext(((JdbcSession)cacheSession).getConnection(), connection.getLogger()), 0, TypeConverter.getBatchSize(connection, 1000));
      writer.setTableName(plan.table);
      writer.setColumns(columns);
      writer.writeToServer(new JdbcResultSet(null, new SharedReader(columns, list)).wrap(java.sql.ResultSet.class));
    }
    else
    {
      ItemList names = new ItemList();
      Expression[] markers = new Expression[columns.length];
      for (int i = 0; i < columns.length; i++)
      {
        names.add(new ColumnExpression(columns[i].getName()));
        markers[i] = new BoundValue("@p" + i);
      }
      ItemList<Expression[]> values = new ItemList<Expression[]>();
      values.add(markers);
      ValuesStatement insert = new ValuesStatement(values, null, null);
      insert.setTable(plan.table);
      insert.setColumns(names);
      String sql = destination.rewriteStatement(insert);
      for (Object[] row : list)
      {
        BindParams bound = new BindParams();
        for (int i = 0; i < row.length; i++) bound.add(new BindParam("p" + i, columns[i].getType(), row[i]));
        run(cacheSession, sql, bound);
      }
    }
    copied(tracked.getMaxValue());
    return new ResultBuilder(connection, null).affectedRows(list.size()).build();
  }

  /**
   * Readies the query of the rows before it runs, with the options of the copy and the
   * parameters of the query.
   */
  protected void restrict(SelectStatement select, TableReference table, ColumnDescriptor[] sourceColumns, ColumnOptions options, BindParams params) throws Exception
  {
  }

  /**
   * Told the largest value of the tracked column among the rows copied (null when none is).
   */
  protected void copied(Object maxValue)
  {
  }

  /**
   * "key1 = @p0 AND key2 = @p1 ...".
   */
  private static Condition equalities(ItemList<ColumnReferenceItem> keys)
  {
    Condition where = null;
    for (int i = 0; i < keys.size(); i++)
    {
      Condition c = new OperatorExpression(keys.get(i), ComparisonOperator.EQUAL, new BoundValue("@p" + i));
      where = where == null ? c : new LogicalCondition(where, LogicalOperator.And, c);
    }
    return where;
  }

  private static void run(Session session, String sql, BindParams params) throws Exception
  {
    PreparedStatementHandle handle = session.prepare(new StatementContext(StatementWrapper.parse(sql), 1));
    session.execute(handle, params, 0).close();
    handle.close();
  }
}
