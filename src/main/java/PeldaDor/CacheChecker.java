/*
 * Finds and optionally repairs differences between a source table and its cache table by comparing
 * their key values. checkCache reads the source columns, takes the key columns and the first
 * listed timestamp candidate the table has, selects the keys (with the timestamp as the last
 * column) from both sides, and loads each result into a hashtable keyed by an encoding of the key
 * values. compareRows puts source rows absent from the cache into missingRows, rows whose
 * timestamps differ into outdatedRows, and cache rows absent from the source into extraRows. These
 * lists are instance state that applyInserts and applyUpdates then read to copy rows from source
 * to cache or delete them.
 */
package PeldaDor;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class CacheChecker
{
  /**
   * Class holds strings, associated with a particular row of the table.
   */
  class CacheRow
  {
    /**
     * Key column values read as strings, in select order and without the timestamp column; index j
     * pairs with key j and with bind parameter pj.
     */
    public String values[] = null;
    /**
     * Keeps this zero value when no timestamp column is selected or the fetched value is neither a
     * Timestamp nor a TimestampValue.
     */
    public TimestampValue timestamp = new TimestampValue(0L);
  }

  // Connection context that provides options, logging and the cache session.
  private DriverConnectionBase connection;
  
  // Read from the connection settings; selects how timestamp bounds are bound.
  private boolean caseSensitive;

  // Holds collection to the rows, which are present in the remote
  // datasource only.
  private ArrayList<CacheRow> missingRows = new ArrayList<CacheRow>();

  // Hold collection to the rows, which are present in the cache only
  private ArrayList<CacheRow> extraRows = new ArrayList<CacheRow>();
  
  // Hold collection to the rows from outdated records
  private ArrayList<CacheRow> outdatedRows = new ArrayList<CacheRow>();

  public CacheChecker(DriverConnectionBase connection)
  {
    this.connection = connection;
  }
  
  /**
   * Compares the key columns of the source table with the cached table,
   * optionally limited to a timestamp range, and applies the differences
   * to the cache when requested.
   */
  public ExecResult checkCache(Session sourceSession, CheckCacheStatement statement) throws Exception
  {
    Statement sourceSelect, cacheSelect;
    ItemList<ColumnReferenceItem> sourceKeys, cacheKeys;
    String timestampColumn;
    int result = 0;
    
    // Read on each check, before fetchRows binds the timestamp bounds whose form depends on it.
    this.caseSensitive = ConnectionSettings.create(connection.getProperties(), null, null).caseSensitive;
    
    TableReference sourceTable = statement.getSourceTable();
    ColumnDescriptor[] columns =  MetadataUtil.getColumns(connection, sourceTable.getCatalog(), sourceTable.getSchema(), sourceTable.getName());

    sourceKeys = getKeyColumns(columns);
    // A table without key columns cannot be compared, because rows are matched only by their key
    // values.
    if (sourceKeys == null || sourceKeys.size() == 0)
      throw ErrorFactory.create("", 
          "The \"{0}\" table does not support CHECKCACHE statement, because \"{1}\" does not have a primary key.", 
          new Object[] { sourceTable.getName(), sourceTable.getName() });
    
    // May be null, in which case no range filter is added and matched rows are never reported as
    // outdated.
    timestampColumn = findTimestampColumn(columns, sourceTable);
    ColumnDescriptor column = findParentColumn(columns);
    
    // When configured, the source side is keyed by the column named in the
    // key column's reference, the cache side by the key column itself.
    if (connection.isEnabled(ConfigOption.CheckCacheUseParentId) && column != null)
    {
      cacheKeys = new ItemList<ColumnReferenceItem>();
      cacheKeys.add(new ColumnExpression(column.getName()));      
      // The reference is split on dots and its second part names the source column, so a reference
      // Parent.Id keys the source side by Id.
      String parentKey = StringUtil.split(column.getReference(), true, ".")[1];
      sourceKeys = new ItemList<ColumnReferenceItem>();
      sourceKeys.add(new ColumnExpression(parentKey));      
    } else
      cacheKeys = sourceKeys;
    
    sourceSelect = buildSourceSelect(statement, sourceKeys, timestampColumn);
    cacheSelect = buildCacheSelect(statement, cacheKeys, timestampColumn);

    boolean addToCache, removeFromCache;
    // Inserts and deletes run only in repair mode, each unless its own skip flag is set.
    addToCache = statement.isRepair() && !statement.isSkipInsert();     
    removeFromCache = statement.isRepair() && !statement.isSkipDelete();
    
    // Both sides are keyed by the key values, each written after its length, so ("a","bc") and
    // ("ab","c") give different keys.
    Hashtable<String, CacheRow> cacheRows = fetchRows(connection.getSession(false), cacheSelect, timestampColumn, statement.getFrom(), statement.getTo());
    // The source rows come through the caller's session, the cache rows above through the
    // connection's cache session.
    Hashtable<String, CacheRow>sourceRows = fetchRows(sourceSession, sourceSelect, timestampColumn, statement.getFrom(), statement.getTo());
    
    // The count is of rows the repair will touch, decided before any change is made, and it
    // becomes the affected row count returned at the end.
    result = compareRows(cacheRows, sourceRows, sourceKeys, timestampColumn, addToCache, removeFromCache);
  
    if (addToCache)
    {
      // Outdated rows take the same path as missing ones: each is copied again from the source
      // table into the cache table by its key.
      applyInserts(statement.getCacheTable(), sourceTable, cacheKeys, missingRows);
      applyInserts(statement.getCacheTable(), sourceTable, cacheKeys, outdatedRows);
    }
    
    // For cache-only rows applyUpdates first tries the same copy and deletes the cache row only
    // when that copy changes nothing.
    if (removeFromCache)
      applyUpdates(statement.getCacheTable(), sourceTable, cacheKeys, extraRows);
    
    // The all-clear message depends only on the three lists being empty, whether or not repair was
    // requested.
    if (missingRows.size() == 0 && outdatedRows.size() == 0 && extraRows.size() == 0)
      connection.getLogger().log(1,  ErrorMessage.CACHE, "No inconsistencies found. Database is in-sync.");
        
    connection.getLogger().log(1,  ErrorMessage.CACHE, "CheckCache complete.");
    
    return new ResultBuilder(connection, null).affectedRows(result).build();
  }
   
  /**
   * Fetch all rows from the database.
   * 
   * @param statement
   * @param timestampColumn - if specified this variable contains the timestamp column to compare
   * @param fromValue - lower bound of the timestamp range, or null
   * @param toValue - upper bound of the timestamp range, or null
   * @return table with rows
   * @throws Exception if an error occurred while fetching the rows.
   */

  private Hashtable<String, CacheRow> fetchRows(Session session, Statement statement, String timestampColumn, Expression fromValue, Expression toValue)
    throws Exception
  {
    ExecResult result = null;
    StatementWrapper wrapper;

    // A timestamp column turns on both the range filter and the reading of the last result column
    // as the row timestamp.
    boolean sinceDate = !StringUtil.isEmpty(timestampColumn)
      ? true : false;
    Condition condition = null;
    BindParams bindParams = new BindParams();
    String bindName;
    TimestampValue beforeDate, afterDate;
    
    if (sinceDate)
    {
      beforeDate = evaluateLiteral(fromValue);
      afterDate = evaluateLiteral(toValue);
      // With both bounds the filter is ts >= @1 AND ts <= @2; with only the upper bound it is ts
      // <= @1, so the first parameter is always named 1.
      if (beforeDate != null) // >=
      {
        bindName = "1"; 
        condition = new OperatorExpression(new ColumnExpression(timestampColumn), ComparisonOperator.BIGGER_EQUAL, new BoundValue("@" + bindName));
        // The bound is normalized when caseSensitive is set and bound as parsed otherwise.
        bindParams.add(new BindParam(bindName, Types.TIMESTAMP, caseSensitive ? beforeDate.normalize() : beforeDate));
        if (afterDate != null) // <= second variant
        {
          bindName = "2"; 
          OperatorExpression subCondition = new OperatorExpression(new ColumnExpression(timestampColumn), ComparisonOperator.SMALLER_EQUAL, new BoundValue("@" + bindName));
          bindParams.add(new BindParam(bindName, Types.TIMESTAMP, caseSensitive ? afterDate.normalize() : afterDate));
          condition = new LogicalCondition(condition, LogicalOperator.And, subCondition);
        }
      } 
      else if (afterDate != null) // <= first variant
      {
        bindName = "1"; 
        condition = new OperatorExpression(new ColumnExpression(timestampColumn), ComparisonOperator.SMALLER_EQUAL, new BoundValue("@" + bindName));
        bindParams.add(new BindParam(bindName, Types.TIMESTAMP, caseSensitive ? afterDate.normalize() : afterDate));
      }
      
      // The range is set on, or ANDed into, the passed statement's own where clause, so conditions
      // of a query given to the check are kept.
      if (condition != null)
      {
        if (statement.getWhere() == null)
          statement.setWhere(condition);
        else
          statement.setWhere(new LogicalCondition(statement.getWhere(), LogicalOperator.And, condition));
      }
    }
    
    // The statement is rendered to SQL in the connection's dialect and parsed again before it is
    // prepared on the given session.
    ExpressionFormatter formatter = ExpressionFormatter.create(this.connection.getDialect());
    String sql = formatter.formatStatement(statement);
    wrapper = StatementWrapper.parse(sql);
    
    PreparedStatementHandle stmt = null;
    
    try
    {
      stmt = session.prepare(new StatementContext(wrapper, 1));

      result = session.execute(stmt, bindParams, 0);
  
      Hashtable<String, CacheRow> rows = new Hashtable<String, CacheRow>();
  
      int count = result.getColumnCount();
  
      while (result.next())
      {
        String key = "";
        // The select builders append the timestamp column last, so it is left out of values and of
        // the key.
        int blockCount = sinceDate ? count - 1 : count;
  
        CacheRow row = new CacheRow();
  
        row.values = new String[blockCount];
  
        for (int i = 0; i < count; i++)
          if (sinceDate && (i == count - 1))
          {
            Object value = result.getValue(i, Types.TIMESTAMP);
            if (value instanceof Timestamp)
              row.timestamp = new TimestampValue((Timestamp)value);
            else if (value instanceof TimestampValue)
              row.timestamp = (TimestampValue)value;
          }
          else
          {
            row.values[i] = (String)result.getValue(i, Types.VARCHAR);
            // A null value adds a bare dash and others add length, colon and text: values ab and
            // null give the key 2:ab-.
            key += row.values[i] == null ? "-" : row.values[i].length() + ":" + row.values[i];
          }
  
        // Rows with the same key replace one another, so only the last one read is kept.
        rows.put(key, row);
      }
      
      return rows;
    }
    finally
    {
      // The result and the prepared statement are closed whether the read succeeds or throws.
      if (result != null) 
        result.close();
      if(stmt != null)
        stmt.close();
    }
  }
  
  private Statement buildSourceSelect(CheckCacheStatement statement, ItemList<ColumnReferenceItem> sourceKeys, String timestampColumn)
  {
    // Construct select statement that returns all columns and rows
    // to be compared, ordered by key id.
    Statement sourceSelect;
    
    // A query given with the statement supplies the source select with its table and conditions;
    // otherwise every row of the source table is read.
    if (statement.getQuery() != null && statement.getQuery().getSelect() != null)
      sourceSelect = statement.getQuery().getSelect();
    else
    {
      sourceSelect = new ScopeContext(null);
      sourceSelect.setTable(statement.getSourceTable());
    }
    
    // Cloned so the timestamp column is not added to sourceKeys or cacheKeys, which can be one
    // shared list and which later size the key condition and the bind parameters.
    ItemList<ColumnReferenceItem> keys = (ItemList<ColumnReferenceItem>)sourceKeys.clone();
    if (!StringUtil.isEmpty(timestampColumn))
      keys.add(new ColumnExpression(timestampColumn));
    
    // Any columns of the query are replaced by the keys followed by the timestamp, the order
    // fetchRows relies on.
    sourceSelect.setColumns(keys);
    
    return sourceSelect;
  }

  private Statement buildCacheSelect(CheckCacheStatement statement, ItemList<ColumnReferenceItem> cacheKeys, String timestampColumn)
  {
    // Construct select statement that returns all columns and rows
    // to be compared, ordered by key id.
    Statement cacheSelect;
    cacheSelect = new ScopeContext(null);
    // The cache side always reads the whole cache table, limited only by the timestamp range that
    // fetchRows adds.
    cacheSelect.setTable(statement.getCacheTable());

    ItemList<ColumnReferenceItem> keys = (ItemList<ColumnReferenceItem>)cacheKeys.clone();
    if (!StringUtil.isEmpty(timestampColumn))
      keys.add(new ColumnExpression(timestampColumn));
    
    cacheSelect.setColumns(keys);
    
    return cacheSelect;
  }

  /**
   * Returns key columns in the remote datasource.
   * 
   * @return collection of strings containing keys
   */
  private ItemList<ColumnReferenceItem> getKeyColumns(ColumnDescriptor[] columns)
  {
    // Keeps metadata order, which fixes the order of key values in each row and of the @p bind
    // parameters; the list is empty when no column is a key.
    ItemList<ColumnReferenceItem> columnList = new ItemList<ColumnReferenceItem>();
    
    for(ColumnDescriptor column : columns)
    {
      String columnName = column.getName();
      if(column.isKey())
        columnList.add(new ColumnExpression(columnName));
    }
    
    return columnList;
  }
  
  private ColumnDescriptor findParentColumn(ColumnDescriptor[] columns)
  {
    // Returns the first key column with a non-empty reference, or null when there is none.
    for(ColumnDescriptor column : columns)
    {
      if(column.isKey() && !StringUtil.isEmpty(column.getReference()))
        return column;
    }
    
    return null;
  }

  private String findTimestampColumn(ColumnDescriptor[] columns, TableReference tableName) throws FunctionException
  {
    // Candidates are tried in the order returned; the first whose name matches a column by
    // StringUtil.sameText wins and is returned in the candidate's spelling, while null means no
    // timestamp column.
    String candidates[] = MetadataUtil.getTimestampColumns(connection, tableName, connection.getLogger());
    String result = null;
    
    if (candidates != null)
      for (String candidate : candidates)
      {
        for (ColumnDescriptor column : columns)
          if (StringUtil.sameText(candidate, column.getName()))
          {
            result = candidate;
            break;
          }
        
        if (!StringUtil.isEmpty(result))
          break;
      }
    
    return result;
  }
  
  private int compareRows(Hashtable<String, CacheRow> cacheRows, Hashtable<String, CacheRow> sourceRows, ItemList<ColumnReferenceItem> keys, String timestampColumn, boolean addToCache, boolean removeFromCache) throws Exception
  {
    CacheRow row, cacheRow;
    int count = 0;
    boolean sinceDate;
    
    // Example without a timestamp column: source keys A and B, cache keys B and C, with inserts
    // and deletes enabled, put A in missingRows and C in extraRows and return 2.
    Enumeration<String> enumeration = sourceRows.keys();
    
    sinceDate = !StringUtil.isEmpty(timestampColumn);
    
    while (enumeration.hasMoreElements())
    {
      String key = enumeration.nextElement();
      row = sourceRows.get(key);

      // Matched keys are removed from cacheRows, so whatever is left after this loop exists only
      // in the cache; the caller's table is emptied of them in place.
      if (cacheRows.containsKey(key))
      {
        if (sinceDate)
        {
          cacheRow = cacheRows.get(key);
          
          // Any timestamp difference marks the source row outdated, whichever side is newer.
          if (cacheRow.timestamp == null || row.timestamp == null || 
              !cacheRow.timestamp.sameAs(row.timestamp))
          {
            outdatedRows.add(row);
            logRow("Record from source with [{0}] = '{1}' is out of date in the cache.", 
                keys, row, 2);
            // The row is counted only when its repair will run; otherwise a skip message is
            // logged, but the row still stays in its list.
            if (addToCache)
              ++count;
            else
              logRow("Skip update record from source with [{0}] = '{1}' in the cache.", 
                  keys, row, 2);
          }
        }        
        cacheRows.remove(key);
      } else
      {
        logRow("Record from source with [{0}] = '{1}' could not be found in the cache.", keys, row, 2);
        missingRows.add(row);
        if (addToCache)
          ++count;
        else
          logRow("Skip insert record from source with [{0}] = '{1}' in the cache.", keys, row, 2);
      }
    }
 
    if (cacheRows.size() > 0)
    {
      enumeration = cacheRows.keys();

      while (enumeration.hasMoreElements())
      {
        row = cacheRows.get(enumeration.nextElement());
        extraRows.add(row);
        logRow("Record from cache with [{0}] = '{1}' could not be found in the data source.", keys, row, 2);
        if (removeFromCache)
          ++count;
        else
          logRow("Skip delete record from cache with [{0}] = '{1}' in the cache.", 
              keys, row, 2);
      }
    }
    
    return count;
  }
  
  private String buildUpdateSql(TableReference fromTable, TableReference toTable, ItemList<ColumnReferenceItem> keys) throws Exception
  {
    ScopeContext selectQuery = new ScopeContext(null);
    selectQuery.setTable(toTable);
    ItemList<ColumnReferenceItem> sourceColumns = new ItemList<ColumnReferenceItem>();
    sourceColumns.add(new WildcardExpression());
    selectQuery.setColumns(sourceColumns);
    selectQuery.setWhere(buildKeyCondition(keys));
    
    CopyStatement updateStatement = new CopyStatement(null);
    updateStatement.setTable(fromTable);
    updateStatement.setSelect(selectQuery);
    
    ExpressionFormatter formatter = ExpressionFormatter.create(connection.getDialect());
    
    return formatter.formatStatement(updateStatement);
  }
  
  private String buildDeleteSql(TableReference table, ItemList<ColumnReferenceItem> keys) throws Exception
  {
    DeleteStatement deleteStatement = new DeleteStatement(null);
    
    deleteStatement.setTable(table);
    deleteStatement.setWhere(buildKeyCondition(keys));
    
    ExpressionFormatter formatter = ExpressionFormatter.create(connection.getDialect());
    
    return formatter.formatStatement(deleteStatement);
  }
    
  private int applyInserts(TableReference fromTable, TableReference toTable, ItemList<ColumnReferenceItem> keys, ArrayList<CacheRow> values) throws Exception
  {
    int result = 0;
    BindParams bindParams = new BindParams();

    String updateSql = buildUpdateSql(fromTable, toTable, keys);
      
    // One parameter per key, named p0, p1 and so on to match buildKeyCondition.
    for (int i = 0; i < keys.size(); i++)
      bindParams.add(new BindParam("p"+i, null));
    
    for (int i = 0; i < values.size(); i++)
    {
      CacheRow row = values.get(i);
      
      // Parameter j takes value j of the row, which holds the key values in key order.
      for (int j = 0; j < bindParams.size(); j++)
        bindParams.get(j).setValue(row.values[j]);

      // A statement is created for each row from the same SQL; a DdlStatement is given a fixed
      // temporary table name.
      BaseStatement updateStmt = new SqlStatementFactory().createStatementByType(connection, 1, updateSql);
      if (updateStmt instanceof DdlStatement)
        ((DdlStatement)updateStmt).settings.tempTable = "cdata_cc_temp";

      ExecResult updateResult = null;
      try
      {
        updateResult = updateStmt.executeWith(bindParams);
        // Sums the update counts of all the copies.
        result += updateResult.getUpdateCount();
      } finally
      {
        if (updateResult != null)
          updateResult.close();
      }
    }
    
    return result;
  }
  
  private int applyUpdates(TableReference fromTable, TableReference toTable, ItemList<ColumnReferenceItem> keys, ArrayList<CacheRow> values) throws Exception
  {
    int result = 0;
    BindParams bindParams = new BindParams();
    
    String updateSql = buildUpdateSql(fromTable, toTable, keys);
    // The delete targets fromTable, which checkCache passes as the cache table.
    String deleteSql = buildDeleteSql(fromTable, keys);
      
    for (int i = 0; i < keys.size(); i++)
      bindParams.add(new BindParam("p"+i, null));
    
    SqlStatementFactory factory = new SqlStatementFactory();
    // Cache session, where the delete runs.
    Session session = this.connection.getSession(false);

    for (int i = 0; i < values.size(); i++)
    {
      CacheRow row = values.get(i);
      
      for (int j = 0; j < bindParams.size(); j++)
        bindParams.get(j).setValue(row.values[j]);

      BaseStatement updateStmt = factory.createStatementByType(this.connection, 1, updateSql);
      if (updateStmt instanceof DdlStatement)
        ((DdlStatement)updateStmt).settings.tempTable = "cdata_cc_temp";

      int count = -1;
      ExecResult updateResult = null;
      try
      {
        updateResult = updateStmt.executeWith(bindParams);
        count = updateResult.getUpdateCount();
      } finally
      {
        if (updateResult != null)
          updateResult.close();
      }
      
      // A copy that changed no rows means the key is gone from the source, so the cache row is
      // deleted through the cache session with the same key parameters.
      if (count == 0)
      {
        PreparedStatementHandle stmt = null;
        ExecResult deleteResult = null;
        try
        {
          stmt = session.prepare(new StatementContext(StatementWrapper.parse(deleteSql), 1));
          deleteResult = session.execute(stmt, bindParams, 0);
        } finally
        {
          if (deleteResult != null)
            deleteResult.close();
          if(stmt != null)
            stmt.close();
        }
      }
    }
    
    return result;
  }

  private Condition buildKeyCondition(ItemList<ColumnReferenceItem> keys)
  {
    Condition condition = null;
    
    for (int i = 0; i < keys.size(); i++)
    {
      ColumnReferenceItem column = keys.get(i);
      OperatorExpression subCondition = new OperatorExpression(column, ComparisonOperator.EQUAL, new BoundValue("@p"+i));
      
      if (condition == null)
        condition = subCondition;
      else
        condition = new LogicalCondition(condition, LogicalOperator.And, subCondition);
    }
    
    return condition;
  }
  
  private void logRow(String message, ItemList<ColumnReferenceItem> keys, CacheRow row, int logLevel)
  {
    // Returns without logging when the level is above the connection's log level; level -1 is
    // always logged.
    if (logLevel != -1 && logLevel > connection.getLogLevel())
      return;
    
    String keyString = "", valueString = "";
    
    // Key names and row values are joined with commas side by side, so keys Id and Code with
    // values 5 and X fill the message as [Id,Code] = '5,X'.
    for (int i = 0; i < keys.size(); i++)
    {
      if (keyString.length() > 0)
      {
        keyString += ",";
        valueString += ",";
      }
      
      keyString += keys.get(i).getName();
      valueString += row.values[i];
    }
    
    connection.getLogger().log(logLevel, ErrorMessage.CACHE, 
        StringUtil.format(message, new String[] {keyString, valueString}));
  }
  
  private TimestampValue evaluateLiteral(Expression expression) throws Exception
  {
    // A missing bound returns null, so fetchRows leaves that side of the range open.
    if (expression == null)
      return null;
    
    // A bound parameter is parsed from the text of its value.
    if (expression instanceof BoundValue)
      return TimestampValue.parse(expression.getValue().getObject().toString());
    else
    {
      String text;
      
      // A function is evaluated in the connection's execution context and must yield a
      // TimestampValue; any other result raises an error naming the function.
      if (expression instanceof FunctionColumn)
      {
        FunctionColumn function = (FunctionColumn)expression;
        ExpressionContext context = connection.getExecutionContext();
        ExpressionConverter analyzer = new ExpressionConverter();
        Object object = analyzer.convert(expression).evaluate(context, null);
        if (object instanceof TimestampValue)
          return (TimestampValue)object;
        else
          throw ErrorFactory.create("", "The method '{0}' is not supported yet.", new Object[] {function.getName()});
      } else
      {
        // Every other expression, literal or not, raises an error quoting its text, or an empty
        // text for a null.
        if (!expression.isNull())
          text = expression.getValue().getObject().toString();
        else
          text = "";
        throw ErrorFactory.create("", "Unexpected token encountered: [{0}].", new Object[] { text });
      }
    }
  }
  
}
