/*
 * Runs an UPDATE through one of several strategies, picked after validation. prepare checks the
 * target table and the SET columns and stores insertMode. selectInsertMode returns those same mode
 * numbers and also sets useValuesTable when a SET value reads a column or a function. execute
 * sends mode 0 to the inherited simple path. Otherwise a key query from executeViaTempTable or
 * executeRowByRow fetches the rows to change. The rows are then either staged in the connection's
 * result cache and applied by one UPDATE from the staged table, or updated one by one with a WHERE
 * on each row's key values.
 */
package PeldaDor;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Relies on InsertStatement for the state it reads (parseInfo, connection, targetTable,
 * bindParams, insertMode, columnLookups) and for the helpers that run SQL and build results.
 */
public class UpdateExecutor extends InsertStatement
{
  // The attribute name of the columns that are valid to be used in the where clause.
  public static String IS_VALID_IN_WHERE = "IsValidInWhere";
  /**
   * Set to true only by selectInsertMode, when a SET value is a column or function expression, and
   * read by execute to choose executeViaTempTable. Nothing in this class sets it back to false.
   */
  private boolean useValuesTable;
  /**
   * Null until getKeyColumns first resolves the keys through the connection's KeyResolver service;
   * after that the same list is reused.
   */
  private ItemList<ColumnReferenceItem> cachedKeyColumns;

  public UpdateExecutor()
  {
    // optimizationBehavior names the setting that executeBatch reads to decide whether a single
    // fetched row must still take the bulk statement.
    optimizationBehavior = ConfigOption.UpdateOptimizationBehavior;
  }

  @Override
  public ExecResult execute()
    throws Exception
  {
    // Mode 0 needs no preliminary key query, so no fetched result is opened and the finally block
    // has nothing to close.
    if (insertMode == 0)
    {
      return super.executeSimpleInsert();
    }

    ExecResult result = null;

    try
    {
      // The key query also returns the column and function SET sources, so the later steps can
      // bind those values for each row.
      if (useValuesTable)
      {
        result = executeViaTempTable();

        // Mode 1 stages the rows for one set-based statement; any other non-zero mode runs one
        // UPDATE per fetched row.
        if (insertMode == 1)
          return executeBatchChecked(result);

        return executeWithKeyParams(result, null);
      }

      // Only key values are fetched on this path; the SET list is used as written.
      result = executeBatchManagerInsert();

      if (insertMode == 1)
        return executeBatch(result);

      return executeRowsWithResults(result, null);
    }
    finally
    {
      // The fetched result is closed after whichever step consumed it, also when that step throws.
      if (result != null)
      {
        result.close();
      }
    }
  }

  @Override
  public void validate()
    throws Exception
  {
    super.validate();

    // Access is checked only when checkAccess is on and the parsed statement is an UPDATE.
    if ((!checkAccess) || (parseInfo.getUpdate() == null))
      return;

    checkOperation(4, "UPDATE");
  }

  @Override
  public void prepare()
    throws Exception
  {
    // In parse-only mode no target, validation or mode is set up.
    if (connection.isParseOnly())
    {
      return;
    }

    initStatement();

    // The target table is resolved again only when normalizeStatement reports true.
    if (normalizeStatement())
    {
      targetTable = resolveTargetTable();
    }

    if ((!connection.getSettings().isValidationDisabled()) && (checkTableCapabilities)) {
      validateTargetTable();
    }
    // The flags default to ReadOnly alone; validateUpdateColumns also understands Nullable and
    // NotExists.
    String[] flagsToCheck = connection.getStringArray(ConfigOption.ValidateUpdateColumns, new String[] { "ReadOnly" });

    if ((!connection.getSettings().isValidationDisabled()) && (flagsToCheck != null) && (flagsToCheck.length > 0))
    {
      // getColumnLookups fills the columnLookups field that the checks after it read.
      getColumnLookups();

      validateUpdateColumns(connection, 
        parseInfo.getUpdate(), columnLookups, flagsToCheck);
    }

    // With non-key WHERE columns disallowed, a violating statement is refused. On this branch
    // prepare ends after the check, without storing a mode.
    if (!connection.getBooleanProperty("AllowNonKeyColumnInWhereClause", true))
    {
      getColumnLookups();

      PrimaryKeyCheck keyCheck = new PrimaryKeyCheck(columnLookups, resolveTargetTable(), true);

      if (keyCheck.isViolatedBy(parseInfo)) {
        handleKeyMismatch(parseInfo);
      }
      return;
    }

    // The stored mode is what execute dispatches on.
    insertMode = determineInsertMode();
  }

  /**
   * A WHERE that compares other than key columns is refused.
   */
  private void handleKeyMismatch(StatementWrapper statement) throws Exception
  {
    throw ErrorFactory.create(ErrorCategory.STMT, "Only key columns are allowed in the WHERE clause of the {0} statement.", statement.getStatement().getName());
  }

  @Override
  public boolean normalizeStatement()
    throws Exception
  {
    return super.normalizeStatement();
  }

  @Override
  public void finishExecutionTarget(StatementWrapper sql)
    throws Exception
  {
    super.finishExecutionTarget(sql);
  }

  @Override
  protected boolean isBatchInsert()
  {
    // Only an UPDATE with a join clause counts as batch; getBatchTable returns that join's table.
    return (this.parseInfo != null) && (this.parseInfo.getUpdate() != null) && (this.parseInfo.getUpdate().getJoin() != null);
  }

  @Override
  protected TableReference getBatchTable()
  {
    if ((this.parseInfo != null) && (this.parseInfo.getUpdate() != null) && (this.parseInfo.getUpdate().getJoin() != null))
    {
      return this.parseInfo.getUpdate().getJoin().getTable();
    }

    return null;
  }

  @Override
  protected boolean isBulkOperation()
  {
    // True when the BatchOperationMode setting is General (ignoring case) or the statement's hints
    // contain BULK_UPDATE.
    return (StringUtil.equalsIgnoreCase("General", 
      this.connection.getString(ConfigOption.BatchOperationMode))) || 
      (StringUtil.containsIgnoreCase(this.connection.getHints(this.parseInfo.getStatement()), "BULK_UPDATE"));
  }

  @Override
  protected String buildInsertSelectSql(ItemList<ColumnReferenceItem> keyColumns, ColumnDescriptor[] selectColumns)
    throws Exception
  {
    // The same column text is used for the target list and for the SELECT from the staged temp
    // table. Because of this, positions line up between the two.
    ExpressionFormatter formatter = ExpressionFormatter.getInstance();

    String keys = formatter.formatColumns(keyColumns);
    StringBuilder sb = new StringBuilder(keys);

    // Each batch column is added by its base name when it has one, otherwise by its name, always
    // in brackets.
    for (ColumnDescriptor col : selectColumns)
    {
      sb.append(", [");
      sb.append(!StringUtil.isNullOrEmpty(col.getBaseName()) ? 
        col.getBaseName() : 
        col.getName()).append("]");
    }

    keys = sb.toString();
    sb.setLength(0);

    String targetTableName = formatter.formatTable(this.targetTable);

    // For a formatted key list K and batch columns Id and Code, the result reads: UPDATE <target>
    // (K, [Id], [Code]) (SELECT K, [Id], [Code] FROM <temp table of the target>).
    sb.append("UPDATE ").append(targetTableName).append(" (").append(keys).append(") ").append("(SELECT ").append(keys).append(" FROM ").append(formatter.formatTable(StatementClassifier.getTempTableName(this.targetTable))).append(")");

    return sb.toString();
  }

  /**
   * 0 runs executeSimpleInsert, 1 the batch paths and 2 the per-row paths, as dispatched in
   * execute.
   */
  @Override
  protected int selectInsertMode(MetadataSource tableMeta, Statement stmt)
    throws Exception
  {
    // Without a target table name there is no table to look keys up in, so the simple path is
    // used.
    if ((this.targetTable == null) || (StringUtil.isNullOrEmpty(this.targetTable.getName())))
      return 0;

    // When updates without a key are allowed, the simple path is used unless the WHERE contains an
    // IN that the connection does not support.
    if (this.connection.getBooleanOption(ConfigOption.AllowUpdatesWithoutKey, false))
    {
      if ((this.connection.supports("in")) || (!containsInOperator(stmt.getWhere())))
      {
        return 0;
      }

    }

    // If the evaluator completes the statement from its own context, no key query is needed.
    EvaluationResult planResult = 
      this.connection
      .getEvaluator()
      .evaluateContext(
      new StatementContext(this.parseInfo, this.bindOptions, null, null));

    if (EvaluationState.Complete == planResult.getState())
    {
      return 0;
    }

    UpdateStatement updateStmt = this.parseInfo.getUpdate();

    if (updateStmt != null)
    {
      ItemList<ColumnReferenceItem> cols = updateStmt.getColumns();

      if (cols != null)
      {
        for (int i = 0; i < cols.size(); i++) {
          Expression expr = cols.get(i).getExpression();

          // A SET value taken from a column or function depends on the existing row, so it
          // switches to fetching those values first. A subquery SET value keeps the simple path,
          // unless it is one value that reads the row being updated: then it stays in the per-row
          // UPDATE.
          if (((expr instanceof ColumnExpression)) || ((expr instanceof FunctionColumn)))
          {
            this.useValuesTable = true;
            break;
          }if ((expr instanceof SubqueryExpression) && (((SubqueryExpression)expr).getExpression().getColumns().size() != 1
              || !ExecModel.isCorrelated(((SubqueryExpression)expr).getExpression()))) {
            return 0;
          }
        }
      }
    }
    // validWhere gathers every table column whose IsValidInWhere property is true; canUseKeyLookup
    // accepts those columns next to the keys.
    ItemList<ColumnReferenceItem> keys = getKeyColumns();
    ItemList validWhere = new ItemList<>();
    ColumnDescriptor[] columns = getColumnMetas(tableMeta);

    for (ColumnDescriptor col : columns)
    {
      String cname = col.getName();

      // The property is read with a default of false, so a column without it is skipped.
      if (!StringUtil.toBoolean(
        col.getProperty(IS_VALID_IN_WHERE), false))
        continue;
      validWhere.add(new ColumnExpression(cname, cname));
    }

    Condition criteria = stmt.getWhere();

    // A WHERE of AND-ed equalities that covers every key and uses only allowed columns takes the
    // simple path. Before that, checkColumnAccess confirms the table has usable key columns. This
    // never happens once useValuesTable is set.
    if ((!this.useValuesTable) && (canUseKeyLookup(criteria, keys, validWhere)))
    {
      getColumnLookups();
      checkColumnAccess(this.parseInfo.getUpdate(), this.columnLookups);
      return 0;
    }if (StringUtil.equalsIgnoreCase("General", this.connection.getString(ConfigOption.BatchOperationMode)))
    {
      return 2;
    }

    if (isBulkOperation())
      return 1;

    return 2;
  }

  @Override
  protected int getBatchSize()
  {
    // Zero means not yet computed; the size comes from TypeConverter once and is kept in
    // batchSize.
    if (this.batchSize == 0)
    {
      this.batchSize = TypeConverter.getBatchSize(this.connection, 2);
    }

    return this.batchSize;
  }

  protected ItemList<ColumnReferenceItem> getKeyColumns()
    throws Exception
  {
    // Resolved once per instance and shared by selectInsertMode and executeRowByRow.
    if (this.cachedKeyColumns == null)
    {
      this.cachedKeyColumns = 
        ((KeyResolver)this.connection.getService(KeyResolver.class)).resolveKeyColumns(
        this.connection, getMetadata(), getParsedStatement().getStatement());
    }

    return this.cachedKeyColumns;
  }

  /**
   * Formats the UPDATE with the given SET list (or the DELETE) and no criteria, so callers can
   * append their own WHERE.
   */
  protected String buildStatementWithoutWhere(ItemList<ColumnReferenceItem> keys)
    throws Exception
  {
    // The SET list and WHERE are replaced on the object returned by clone(), not on the parsed
    // statement itself.
    Statement updateStatement = (Statement)getParsedStatement().getStatement().clone();

    ExpressionFormatter format = ExpressionFormatter.getInstance();

    // A DELETE has no SET list.
    if (keys != null)
      updateStatement.setColumns(keys);
    updateStatement.setWhere(null);

    return format.formatStatement(updateStatement);
  }

  protected String buildKeySelect(ItemList<ColumnReferenceItem> keys)
    throws Exception
  {
    // An empty key list cannot identify rows, so the query is refused before anything is built.
    if (keys.size() == 0)
    {
      throw 
        ErrorFactory.create(
        ErrorCategory.STMT, "This update, delete or upsert operation requires a primary key.");
    }

    Condition criteria = getParsedStatement().getStatement().getWhere();

    // The ScopeContext is formatted as a SELECT. It selects the given columns from the UPDATE's
    // FROM sources, or from the target table when there are none, under the original WHERE.
    ScopeContext ctx = new ScopeContext(null);

    ctx.setColumns(keys);

    UpdateStatement updateStmt = this.parseInfo.getUpdate();

    if ((updateStmt != null) && (updateStmt.getSources() != null) && (updateStmt.getSources().size() > 0))
    {
      ctx.setTables(updateStmt.getSources());
    }
    else
    {
      ctx.setTable(this.targetTable);
    }

    if (criteria != null)
    {
      ctx.setWhere(criteria);
    }

    ExpressionFormatter format = ExpressionFormatter.getInstance();

    return format.formatStatement((Statement)ctx);
  }

  private boolean containsInOperator(Expression criteria)
  {
    // Walks AND/OR trees depth-first, and any IN comparison makes the result true. A node that is
    // neither logical nor a comparison counts as false, and so does null.
    if ((criteria instanceof LogicalCondition))
    {
      LogicalCondition rex = (LogicalCondition)criteria;

      if (containsInOperator(rex.getLeft()))
        return true;
      if (containsInOperator(rex.getRight()))
        return true;
    } else {
      if ((criteria instanceof OperatorExpression))
      {
        OperatorExpression oex = (OperatorExpression)criteria;

        if (oex.getOperator() == ComparisonOperator.IN) {
          return true;
        }  }
      return false;
    }
    return false;
  }

  private ExecResult executeBatchManagerInsert()
    throws Exception
  {
    // The key query from executeRowByRow runs as built; its rows carry only key values for
    // executeBatch or executeRowsWithResults.
    SqlWithParams sqlRowByRow = executeRowByRow();

    return executeWithParams(sqlRowByRow.getSql(), 
      sqlRowByRow.getParameters());
  }

  private ExecResult executeViaTempTable()
    throws Exception
  {
    // The selected columns are every column or function SET value, in SET order, followed by each
    // key column of the table. executeBatchChecked and executeWithKeyParams depend on this order.
    // For example, SET A = B, C = ? with key Id selects B and then Id.
    ItemList columns = 
      new ItemList<>();

    ItemList<ColumnReferenceItem> cols = this.parseInfo.getStatement().getColumns();

    for (int i = 0; i < cols.size(); i++)
    {
      Expression expr = cols.get(i).getExpression();

      if ((expr instanceof ColumnExpression))
      {
        columns.add((ColumnExpression)expr);
      }
      else if ((expr instanceof FunctionColumn))
      {
        columns.add((FunctionColumn)expr);
      }
    }

    ColumnDescriptor[] selectColumns = getColumnMetas(getMetadata());

    for (ColumnDescriptor col : selectColumns)
    {
      String colName = col.getName();

      if (!col.isKey()) {
        continue;
      }
      // Each key column is qualified with the FROM table whose name matches its table name,
      // ignoring case; if none matches, the UPDATE is refused.
      TableReference colTable = findTableByName(col);

      if (colTable == null)
      {
        throw 
          ErrorFactory.create(
          ErrorCategory.STMT, 
          "The table [{0}] does not exist.", new Object[] { 
          col.getTableName() });
      }

      columns.add(new ColumnExpression(colTable, colName, colName));
    }

    // Parameters are rebuilt from the '?' markers inside the selected expressions and the WHERE,
    // in that order, followed by the named ones.
    return executeWithParams(
      StatementWrapper.parse(buildKeySelect(columns)), 
      partParams(columns, this.parseInfo.getStatement().getWhere()));
  }

  /**
   * The parameters of a query built from parts of the statement: the values bound to the parts'
   * '?' markers in their order (a '?' takes the parameters by position), then the named ones.
   */
  private BindParams partParams(Object... parts) throws Exception
  {
    // Without bound parameters there is nothing to collect, and the query gets none.
    if (this.bindParams == null)
      return null;
    final BindParams params = new BindParams();
    // The TreeRewriter is used for its walk. Each '?' value it meets is copied into params as an
    // unnamed BindParam with that value's type and object.
    TreeRewriter markers = new TreeRewriter()
    {
      @Override
      protected Expression rewriteExpression(Expression expr) throws Exception
      {
        if ((expr instanceof BoundValue) && "?".equals(((BoundValue)expr).getParameterName()))
          params.add(new BindParam(null, expr.getValue().getType(), expr.getValue().getObject()));
        return super.rewriteExpression(expr);
      }
    };
    // An Iterable part is walked item by item and its null items are skipped. For example,
    // partParams(rows) walks each VALUES row expression in order.
    for (Object part : parts)
      for (Object o : part instanceof Iterable ? (Iterable<?>)part : java.util.Collections.singletonList(part))
        if (o != null)
          markers.rewriteObject(o);
    // Unnamed entries of bindParams are left out, since their values come from the markers above.
    for (BindParam p : this.bindParams)
      if ((p != null) && (p.getName() != null))
        params.add(p);
    return params;
  }

  private TableReference findTableByName(ColumnDescriptor col)
  {
    ItemList tables = 
      this.parseInfo.getUpdate().getSources();

    // With FROM sources, the search stays within them and returns null when none holds the table,
    // without trying the target table.
    if ((tables != null) && (tables.size() > 0))
    {
      for (int i = 0; i < tables.size(); i++)
      {
        TableReference tbl = 
          findTableInTree((TableReference)tables.get(i), col);

        if (tbl != null)
          return tbl;
      }
      return null;
    }

    return findTableInTree(this.targetTable, col);
  }

  private TableReference findTableInTree(TableReference tbl, ColumnDescriptor col)
  {
    if (tbl == null)
    {
      return null;
    }
    // Names are compared ignoring case. The join chain is searched before the nested join, so the
    // first match in that order wins.
    if (StringUtil.equalsIgnoreCase(tbl.getName(), col.getTableName()))
    {
      return tbl;
    }

    JoinClause namePart = tbl.getJoin();

    if ((namePart != null) && (namePart.getTable() != null))
    {
      TableReference newTbl = 
        findTableInTree(namePart.getTable(), col);

      if (newTbl != null) {
        return newTbl;
      }

    }

    if (tbl.getNestedJoin() != null)
    {
      TableReference newTbl = 
        findTableInTree(tbl.getNestedJoin(), col);

      if (newTbl != null) {
        return newTbl;
      }

    }

    return null;
  }

  private SqlWithParams executeRowByRow()
    throws Exception
  {
    // Tries to turn the WHERE into an explicit set of key values before falling back to a plain
    // key query.
    ItemList keys = getKeyColumns();
    Condition criteria = this.parseInfo.getStatement().getWhere();

    if (criteria != null)
    {
      // A single-key IN list becomes a VALUES table: with key Id, WHERE Id IN (?, ?, ?) gives
      // three rows. An IN subquery instead selects its first column as the key. Other IN shapes
      // fall through to buildKeySelect.
      if (((criteria instanceof OperatorExpression)) && 
        ((((OperatorExpression)criteria).getLeft() instanceof ColumnExpression)) && 
        (((OperatorExpression)criteria).getOperator() == ComparisonOperator.IN)) {
        OperatorExpression in = (OperatorExpression)criteria;
        ColumnExpression leftColumn = (ColumnExpression)in.getLeft();

        if ((keys.size() == 1) && 
          (StringUtil.equalsIgnoreCase(leftColumn.getName(), ((ColumnReferenceItem)keys.get(0))
          .getName())))
        {
          String keyColumn = ((ColumnReferenceItem)keys.get(0)).getName();
          Expression rightExpression = in.getRight();

          if ((rightExpression instanceof ListExpression))
          {
            ItemList rows = 
              new ItemList<>();

            Expression[] rowValues = ((ListExpression)rightExpression).getItems();

            for (Expression value : rowValues) {
              rows.add(value);
            }
            return buildValuesDerived(keys, rows);
          }
          if ((rightExpression instanceof InSubQueryExpression))
          {
            return buildSubqueryCriteria(
              (InSubQueryExpression)rightExpression, keyColumn);
          }
        }
      }
      else if ((((criteria instanceof OperatorExpression)) && ((OperatorExpression)criteria).getOperator() == ComparisonOperator.EQUAL) || 
        ((criteria instanceof LogicalCondition))) {
        ItemList values = extractValueRows(criteria, keys);

        if (values != null) {
          return buildValuesDerived(keys, values);
        }
      }
    }

    // Fallback: the keys are selected under the original WHERE, binding the parameters that WHERE
    // uses plus the named ones.
    String sql = buildKeySelect(keys);

    return new SqlWithParams(StatementWrapper.parse(sql), partParams(criteria));
  }

  private SqlWithParams buildValuesDerived(ItemList<ColumnReferenceItem> keys, ItemList<Expression> rows)
    throws Exception
  {
    // The rows form an inline table named VALUES_DERIVED_TABLE, with one column per key and the
    // target's alias, so alias-qualified key names resolve against it. For example, keys (A, B)
    // with rows (x1, y1) and (x2, y2) select A and B from two literal rows.
    ScopeContext ctx = new ScopeContext(null);
    ItemList keyColumns = 
      new ItemList<>();

    for (ColumnReferenceItem key : keys)
    {
      keyColumns.add(new ColumnExpression(key.getName()));
    }

    ValuesDerivedTable valuesTable = 
      new ValuesDerivedTable(
      "VALUES_DERIVED_TABLE", this.targetTable.getAlias(), rows, 
      keyColumns);

    // The last withSubquery call passes the values table, so the reference is built on it.
    TableReference aliasedTarget = 
      TableReference.builder(this.targetTable.getCatalog(), this.targetTable.getSchema(), "VALUES_DERIVED_TABLE")
      .withAlias(this.targetTable.getAlias())
      .withJoin(null)
      .withNestedJoin(null)
      .withSubquery(null)
      .withSubquery(valuesTable)
      .build();

    ctx.setTable(aliasedTarget);
    ctx.setColumns(keys);

    ExpressionFormatter format = ExpressionFormatter.getInstance();

    // Only the parameters inside the row expressions are bound, in row order.
    return new SqlWithParams(
      StatementWrapper.parse(format.formatStatement((Statement)ctx)), 
      partParams(rows));
  }

  private SqlWithParams buildSubqueryCriteria(InSubQueryExpression subQuery, String keyColumn)
    throws Exception
  {
    // The IN subquery becomes a derived table aliased with the target's name, and its first column
    // is selected under the key column's name, so the fetched rows look like key rows.
    SelectStatement selStatement = subQuery.getSubQuery();
    ItemList<ColumnReferenceItem> cols = subQuery.getSubQuery().getColumns();

    // A subquery without columns gives nothing to compare with the key.
    if ((cols == null) || (cols.size() == 0))
    {
      throw 
        ErrorFactory.create(ErrorCategory.STMT, 
        "There should be at least one column for the IN criteria.");
    }

    ScopeContext ctx = new ScopeContext(null);
    ItemList newCols = new ItemList<>();

    newCols.add(new ColumnExpression(
      cols.get(0).getColumnName(), 
      keyColumn));

    ctx.setColumns(newCols);

    TableReference originalFrom = 
      TableReference.builder(null).withSubquery(selStatement)
      .withAlias(this.targetTable.getName()).build();

    ctx.setTable(originalFrom);

    BindParams params = new BindParams();

    // Only the subquery's own parameter markers are bound, each looked up by name in bindParams.
    // When AllowUserVariables is on, an unknown name is skipped instead of raising an error.
    ItemList<BoundValue> parameters = (ItemList)selStatement.getParameters();

    if (parameters != null)
    {
      for (BoundValue bp : parameters)
      {
        if (!bp.isParameter())
        {
          continue;
        }
        BindParam param = 
          BindParamLookup.find(this.bindParams, bp.getParameterName());

        if (param == null)
        {
          if (!this.connection.getBooleanProperty("AllowUserVariables", false))
          {
            throw ErrorFactory.create(ErrorCategory.STMT, "Unable to bind the parameter: {0}.", new Object[] { bp.getParameterName() });
          }
        }
        else
        {
          params.add(param);
        }

      }
      
    }

    ExpressionFormatter format = ExpressionFormatter.getInstance();

    String sql = format.formatStatement(ctx);

    return new SqlWithParams(
      StatementWrapper.parse(sql), params);
  }

  /**
   * Checks only a plain UPDATE or DELETE without a source. It throws error 405 when there is no
   * WHERE or the table has no lookup or no key columns in it.
   */
  private static void checkColumnAccess(Statement stmt, Hashtable<String, ColumnLookup> columnLookups) throws Exception
  {
    if ((stmt == null) || (columnLookups == null))
    {
      return;
    }

    // An UPDATE with a join is not checked here.
    boolean fromUpdate = ((stmt instanceof UpdateStatement)) && (((UpdateStatement)stmt).getJoin() != null);

    // A DELETE of this parse tree has no source.
    boolean fromDelete = false;

    if ((fromUpdate) || (fromDelete)) {
      return;
    }

    if (((stmt instanceof UpdateStatement)) || 
      ((stmt instanceof DeleteStatement)))
    {
      // The lookup is keyed by the normalized target name. When it is missing, columnCount stays 0
      // and the key error below is raised.
      ColumnLookup table = 
        columnLookups
        .get(StringUtil.normalizeName(stmt.getTable().getName()));

      if (stmt.getWhere() == null)
      {
        throw ErrorFactory.create(ErrorCategory.STMT, "This update, delete or upsert operation requires a primary key."); }
      int columnCount = 0;
      boolean hasError = false;

      // Counts the lookup's key columns. A count of zero, or a key column that the lookup's
      // contains does not find by its own name, raises the key error.
      for (int i = 0; table != null && i < table.size(); i++)
      {
        if (!table.isKeyColumn(i)) {
          continue;
        }
        columnCount++;

        if (!table.contains(table.getColumnName(i)))
        {
          hasError = true;
          break;
        }
      }

      if ((columnCount == 0) || (hasError))
        throw ErrorFactory.create(ErrorCategory.STMT, "This update, delete or upsert operation requires a primary key.");
    }
  }

  /**
   * Checks each SET column against the flags chosen in prepare. An UPDATE with a join, or a table
   * without a lookup, is left unchecked.
   */
  private static void validateUpdateColumns(DriverConnectionBase conn, UpdateStatement statement, Hashtable<String, ColumnLookup> columnLookups, String[] flagsToCheck)
    throws Exception
  {
    if ((statement == null) || (columnLookups == null))
    {
      return;
    }

    if (statement.getJoin() != null) {
      return;
    }
    ColumnLookup cols = columnLookups.get(
      StringUtil.normalizeName(statement.getTable().getName()));

    if (cols == null) {
      return;
    }
    // Flag names match ignoring case, so readonly and ReadOnly both turn the check on.
    boolean checkReadOnly = 
      StringUtil.indexOfIgnoreCase(flagsToCheck, "ReadOnly") > -1;

    boolean checkNullable = 
      StringUtil.indexOfIgnoreCase(flagsToCheck, "Nullable") > -1;

    boolean checkNoExist = 
      StringUtil.indexOfIgnoreCase(flagsToCheck, "NotExists") > -1;

    ItemList<ColumnReferenceItem> items = statement.getColumns();

    for (ColumnReferenceItem item : items)
    {
      // Computed once per SET item. The ReadOnly and Nullable checks apply only to existing
      // columns, and NotExists only to missing ones.
      boolean targetExists = cols.contains(item.getName());

      if (checkReadOnly)
      {
        if (targetExists)
        {
          boolean readonly = cols.find(item.getName()).isReadOnly();

          // The allowreadonlycolumnsinupdate property lets a read-only column be set anyway.
          if ((readonly) && (!conn.getBooleanProperty(
            "allowreadonlycolumnsinupdate", 
            false)))
          {
            throw 
              ErrorFactory.create(
              ErrorCategory.STMT, 
              "Column [{0}] could not be updated. This column is read-only.", new Object[] { 
              item.getName() });
          }

        }

      }

      if ((checkNullable) && 
        (targetExists))
      {
        boolean nullable = cols.find(item
          .getName()).isNullable();

        // Only values already known to be NULL are refused: a NULL literal, or a constant function
        // or bound value. They are compared by identity with SqlValue.getNull().
        if (!nullable)
        {
          Expression expr = item.getExpression();

          if (((expr instanceof LiteralExpression)) && 
            (item.getExpression().getValue() == SqlValue.getNull()))
          {
            throw 
              ErrorFactory.create(
              ErrorCategory.STMT, 
              "Column [{0}] could not be updated. This column can`t be null.", new Object[] { 
              item.getName() });
          }

          if (((expr instanceof FunctionColumn)) && 
            (item.getExpression().isLiteral()) && 
            (item.getExpression().getValue() == SqlValue.getNull()))
          {
            throw 
              ErrorFactory.create(
              ErrorCategory.STMT, 
              "Column [{0}] could not be updated. This column can`t be null.", new Object[] { 
              item.getName() });
          }

          if (((expr instanceof BoundValue)) && 
            (item.getExpression().isLiteral()) && 
            (item.getExpression().getValue() == SqlValue.getNull()))
          {
            throw 
              ErrorFactory.create(
              ErrorCategory.STMT, 
              "Column [{0}] could not be updated. This column can`t be null.", new Object[] { 
              item.getName() });
          }

        }

      }

      // For example, SET Foo = 1 on a table without Foo fails only when NotExists is among the
      // flags; otherwise nothing here stops it.
      if ((checkNoExist) && (!targetExists))
      {
        throw 
          ErrorFactory.create(
          ErrorCategory.STMT, 
          "Column [{0}] could not be updated. This column doesn't exist.", new Object[] { 
          item.getName() });
      }
    }
  }

  /**
   * True when every logical node in the tree uses the given operator; comparison leaves and null
   * pass. For example, A = 1 AND (B = 2 OR C = 3) fails at the OR.
   */
  private static boolean isAndOnlyCriteria(Expression criteria, LogicalOperator operator)
  {
    if ((criteria instanceof LogicalCondition))
    {
      LogicalCondition rex = (LogicalCondition)criteria;

      if (rex.getOperator() != operator) {
        return false;
      }
      if ((!isAndOnlyCriteria(rex.getLeft(), operator)) || (
        (!isAndOnlyCriteria(rex.getRight(), operator))))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * True when every comparison in the tree uses the given operator; nodes of other kinds, and
   * null, are not checked.
   */
  private static boolean hasOnlyOperator(Expression criteria, ComparisonOperator operator)
  {
    if ((criteria instanceof LogicalCondition))
    {
      LogicalCondition rex = (LogicalCondition)criteria;

      if ((!hasOnlyOperator(rex.getLeft(), operator)) || (
        (!hasOnlyOperator(rex.getRight(), operator))))
      {
        return false;
      }
    } else if ((criteria instanceof OperatorExpression))
    {
      OperatorExpression cex = (OperatorExpression)criteria;

      if (cex.getOperator() != operator) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns one ListExpression per OR branch, each holding exactly one bound value per key column in key
   * order. Returns null when any branch misses a key.
   */
  private static ItemList<Expression> extractValueRows(Condition criteria, ItemList<ColumnReferenceItem> keyColumns)
  {
    ItemList<Expression> valueRows = 
      new ItemList<>();

    // collectValueRows fills the rows, and this pass rejects any row with a key left empty. For
    // example, WHERE A = ? with keys (A, B) leaves B unset.
    if (collectValueRows(criteria, keyColumns, valueRows))
    {
      boolean valid = true;

      for (Expression row : valueRows)
      {
        Expression[] values = ((ListExpression)row).getItems();

        if (values.length != keyColumns.size())
        {
          valid = false;
          break;
        }

        // A null slot means that branch bound no value for that key.
        for (Expression value : values)
        {
          if (value == null)
          {
            valid = false;
            break;
          }
        }
        if (!valid)
          break;
      }
      if (valid)
      {
        return valueRows;
      }
    }
    return null;
  }

  private static boolean collectValueRows(Condition criteria, ItemList<ColumnReferenceItem> keyColumns, ItemList<Expression> valueRows)
  {
    // Writes each key's bound value into the last row of valueRows, at the key's index. It returns
    // false for any shape it cannot map: a non-equality, a comparison not between a column and a
    // bound value, a non-key column, or a key bound twice in one row.
    if ((criteria == null) || (valueRows == null))
    {
      return false;
    }

    if ((criteria instanceof OperatorExpression))
    {
      OperatorExpression oex = (OperatorExpression)criteria;

      if (oex.getOperator() != ComparisonOperator.EQUAL) {
        return false;
      }
      ColumnReferenceItem key = null;
      Expression value = null;

      if (((oex.getLeft() instanceof ColumnExpression)) && 
        ((oex.getRight() instanceof BoundValue)))
      {
        key = (ColumnReferenceItem)oex.getLeft();
        value = oex.getRight();
      }
      else if (((oex.getRight() instanceof ColumnExpression)) && 
        ((oex.getLeft() instanceof BoundValue)))
      {
        key = (ColumnReferenceItem)oex.getRight();
        value = oex.getLeft();
      }
      else
      {
        return false;
      }

      // Key names match ignoring case. A column that matches no key leaves the loop and reaches
      // the final return false.
      for (int i = 0; i < keyColumns.size(); i++)
      {
        if (!StringUtil.equalsIgnoreCase(keyColumns
          .get(i).getName(), key.getName()))
          continue;
        // A top-level equality with no row open yet starts the only row; under OR, the caller
        // opens each row first.
        if (valueRows.size() == 0)
        {
          valueRows.add(new ListExpression(new Expression[keyColumns.size()]));
        }

        Expression[] values = ((ListExpression)valueRows.get(valueRows
          .size() - 1)).getItems();

        // For example, WHERE Id = ? AND Id = ? fills slot 0 twice and is rejected.
        if (values[i] != null) {
          return false;
        }
        values[i] = 
          value;
        return true;
      }

    }
    else if ((criteria instanceof LogicalCondition))
    {
      // AND: each side must be an AND or a comparison, and both sides write into the same current
      // row.
      if (((LogicalCondition)criteria).getOperator() == 
        LogicalOperator.And)
      {
        boolean validChildren = false;
        Expression left = ((LogicalCondition)criteria).getLeft();

        if (((left instanceof LogicalCondition)) && 
          (((LogicalCondition)left).getOperator() == 
          LogicalOperator.And))
        {
          validChildren = true;
        }
        else if ((left instanceof OperatorExpression))
        {
          validChildren = true;
        }

        boolean validRight = false;
        Expression right = ((LogicalCondition)criteria).getRight();

        if (((right instanceof LogicalCondition)) && 
          (((LogicalCondition)right).getOperator() == 
          LogicalOperator.And))
        {
          validRight = true;
        }
        else if ((right instanceof OperatorExpression))
        {
          validRight = true;
        }

        if ((!validChildren) || (!validRight))
        {
          return false;
        }
        return collectValueRows((Condition)left, keyColumns, 
          valueRows) && 
          (collectValueRows((Condition)right, keyColumns, 
          valueRows));
      }

      // OR: each side that is an AND or a comparison opens a new row before it is walked; any
      // other side, such as a nested OR, leaves its flag false. For example, (A = ? AND B = ?) OR
      // (A = ? AND B = ?) with keys (A, B) yields two full rows.
      if (((LogicalCondition)criteria).getOperator() == 
        LogicalOperator.Or)
      {
        boolean validLeft = false;

        Expression left = ((LogicalCondition)criteria).getLeft();

        if (((left instanceof LogicalCondition)) && 
          (((LogicalCondition)left).getOperator() == 
          LogicalOperator.And))
        {
          valueRows.add(new ListExpression(new Expression[keyColumns.size()]));
          validLeft = collectValueRows((Condition)left, 
            keyColumns, valueRows);
        }
        else if ((left instanceof OperatorExpression))
        {
          valueRows.add(new ListExpression(new Expression[keyColumns.size()]));
          validLeft = collectValueRows((Condition)left, 
            keyColumns, valueRows);
        }

        boolean validRight = false;

        Expression right = ((LogicalCondition)criteria).getRight();

        if (((right instanceof LogicalCondition)) && 
          (((LogicalCondition)right).getOperator() == 
          LogicalOperator.And))
        {
          valueRows.add(new ListExpression(new Expression[keyColumns.size()]));
          validRight = collectValueRows((Condition)right, 
            keyColumns, valueRows);
        }
        else if ((right instanceof OperatorExpression))
        {
          valueRows.add(new ListExpression(new Expression[keyColumns.size()]));
          validRight = collectValueRows((Condition)right, 
            keyColumns, valueRows);
        }

        return validLeft && validRight;
      }
    }

    return false;
  }

  private boolean canUseKeyLookup(Condition criteria, ItemList<ColumnReferenceItem> keyColumns, ItemList<ColumnReferenceItem> validWhereColumns)
  {
    // Only a WHERE of AND-ed equalities can qualify.
    if (!isAndOnlyCriteria(criteria, LogicalOperator.And)) {
      return false;
    }
    if (!hasOnlyOperator(criteria, ComparisonOperator.EQUAL)) {
      return false;
    }
    // Without key columns, any such WHERE is accepted.
    if (keyColumns.size() == 0) {
      return true;
    }
    // The allowed columns are the keys plus the IsValidInWhere columns, keyed by lower-case name.
    Hashtable validColumns = 
      new Hashtable();

    for (ColumnReferenceItem column : keyColumns)
    {
      validColumns.put(column.getName().toLowerCase(), column);
    }

    for (ColumnReferenceItem column : validWhereColumns)
    {
      validColumns.put(column.getName().toLowerCase(), column);
    }

    List criteriaColumns = 
      CriteriaKeys.getColumns(criteria);

    // A WHERE that names no column cannot identify rows.
    if ((criteriaColumns == null) || (criteriaColumns.size() == 0))
    {
      return false;
    }
    Hashtable lookupTable = new Hashtable();

    for (ColumnReferenceItem item : (List<ColumnReferenceItem>)criteriaColumns)
    {
      lookupTable.put(item.getName().toLowerCase(), item);
    }

    // Every key must be compared, and every compared column must be allowed. For example, key Id
    // with WHERE Id = 1 AND Name = 'x' passes only if Name is flagged IsValidInWhere.
    for (ColumnReferenceItem key : keyColumns)
    {
      if (!lookupTable.containsKey(key.getName().toLowerCase())) {
        return false;
      }
    }
    for (Enumeration en = lookupTable.keys(); en.hasMoreElements(); )
    {
      Object keyColumnRef = en.nextElement();

      if (!validColumns.containsKey((String)keyColumnRef)) return false;
    }
    return true;
  }

  /**
   * Builds the column layout of the staged table: target columns named in the SET list first, then
   * the key columns. The keys are the ones KeyResolver resolves for UPDATE or DELETE parses, or
   * the metadata key flags when it resolves none.
   */
  private ColumnDescriptor[] matchColumns(ItemList<ColumnReferenceItem> keyColumns, ColumnDescriptor[] batchColumns)
    throws Exception
  {
    List keys = new ArrayList();
    List columns = new ArrayList();
    HashSet updateColumnList = new HashSet();
    ItemList<ColumnReferenceItem> resolvedKeyColumns = new ItemList<>();

    if (getParsedStatement().getParseMode() == ParseMode.UPDATE)
    {
      KeyResolver keyResolver = 
        (KeyResolver)this.connection.getService(KeyResolver.class);

      if (keyResolver != null)
      {
        ItemList columnReferenceMetas = 
          keyResolver.resolveKeyColumns(
          this.connection, getMetadata(), 
          getParsedStatement().getStatement());

        if (columnReferenceMetas != null) {
          resolvedKeyColumns = columnReferenceMetas;
        }
      }
    }
    else if (getParsedStatement().getParseMode() == ParseMode.DELETE)
    {
      KeyResolver keyResolver = 
        (KeyResolver)this.connection.getService(KeyResolver.class);

      if (keyResolver != null)
      {
        ItemList columnReferenceMetas = 
          keyResolver.resolveKeyColumns(
          this.connection, getMetadata(), 
          getParsedStatement().getStatement());

        if (columnReferenceMetas != null) {
          resolvedKeyColumns = columnReferenceMetas;
        }
      }
    }

    if (resolvedKeyColumns.size() > 0)
    {
      for (ColumnReferenceItem keyColumn : resolvedKeyColumns)
      {
        updateColumnList.add(StringUtil.normalizeName(keyColumn.getName()));
      }

    }

    // First pass: the key columns, chosen by resolved name or by metadata flag.
    for (ColumnDescriptor col : batchColumns)
    {
      if (updateColumnList.size() == 0)
      {
        if (!col.isKey()) {
          continue;
        }
      }
      else
      {
        if (!updateColumnList.contains(StringUtil.normalizeName(col.getName())))
        {
          continue;
        }
      }
      columns.add(col);
    }

    // Second pass: the non-key columns that some SET item names, ignoring case. A null SET list
    // leaves only the keys. For example, columns (Id key, Name, Age) with SET Name give [Name,
    // Id].
    for (ColumnDescriptor col : batchColumns)
    {
      if (keyColumns == null) {
        break;
      }
      if (updateColumnList.size() == 0)
      {
        if (col.isKey()) {
          continue;
        }
      }
      else {
        if (updateColumnList.contains(StringUtil.normalizeName(col.getName()))) {
          continue;
        }
      }
      boolean isKey = false;

      for (ColumnReferenceItem key : keyColumns)
      {
        if (!key.getName().equalsIgnoreCase(col.getName()))
          continue;
        isKey = true;
        break;
      }

      if (isKey)
      {
        keys.add(col);
      }

    }

    keys.addAll(columns);

    return (ColumnDescriptor[])keys.toArray(new ColumnDescriptor[keys.size()]);
  }

  /**
   * Builds the shared start of every staged row and the name-to-position map. SET values come
   * first: a bound value is formatted as a literal, a NULL-typed one uses TypeConverter's null
   * literal, and any other expression becomes the text NULL. The fetched columns take the
   * positions after that, and executeBatch appends their values row by row.
   */
  private void prepareBatchValues(ItemList<ColumnReferenceItem> keyColumns, ColumnDescriptor[] batchColumns, HashMap columnMap, Vector values)
    throws FunctionException
  {
    int columnNo = 0;

    if (keyColumns != null)
    {
      QueryOptions options = this.connection.getQueryOptions();

      for (ColumnReferenceItem key : keyColumns)
      {
        // A subquery SET value cannot be turned into a staged value, so the batch is refused.
        if ((key.getExpression() instanceof SubqueryExpression))
        {
          throw 
            ErrorFactory.create(ErrorCategory.BULK, 
            "SubQuery is not supported in a Update statement.");
        }

        SqlValue constant = key.getExpression() instanceof BoundValue ? key.getExpression().getValue() : null;

        if (constant != null)
        {
          if (DataType.NULL == constant.getDataType())
          {
            values.add(TypeConverter.toLiteral(null, getBatchSize()));
          }
          else
          {
            values.add(options.formatValue(constant.getObject()));
          }

        }
        else
        {
          values.add("NULL");
        }

        // SET names are lower-cased in the map, while fetched columns keep their base name, or
        // name, as given.
        columnMap.put(key.getName().toLowerCase(), columnNo++);
      }
    }

    if (batchColumns != null)
    {
      for (ColumnDescriptor col : batchColumns)
      {
        columnMap.put(
          !StringUtil.isNullOrEmpty(col.getBaseName()) ? col
          .getBaseName() : col
          .getName(), 
          columnNo++);
      }
    }
  }

  /**
   * Like prepareBatchValues, but it writes into a vector already sized by the caller. Column and
   * function SET values leave their slot null, and so do the key slots after the SET list;
   * executeBatchChecked fills those slots from each fetched row.
   */
  private void prepareRowValues(ItemList<ColumnReferenceItem> keyColumns, ColumnDescriptor[] batchColumns, HashMap columnMap, Vector values)
  {
    int columnNo = 0;

    if (keyColumns != null)
    {
      QueryOptions options = this.connection.getQueryOptions();

      for (int i = 0; i < keyColumns.size(); i++)
      {
        ColumnReferenceItem key = keyColumns.get(i);

        columnMap.put(key.getName().toLowerCase(), columnNo++);

        if (((key.getExpression() instanceof ColumnExpression)) || 
          ((key.getExpression() instanceof FunctionColumn))) {
          continue;
        }
        SqlValue constant = key.getExpression() instanceof BoundValue ? key.getExpression().getValue() : null;

        if (constant != null)
        {
          if (DataType.NULL == constant.getDataType())
          {
            values.set(i, TypeConverter.toLiteral(null, getBatchSize()));
          }
          else
          {
            values.set(i, options.formatValue(constant.getObject()));
          }

        }
        else
        {
          values.set(i, "NULL");
        }
      }

    }

    if (batchColumns != null)
    {
      for (ColumnDescriptor col : batchColumns)
      {
        columnMap.put(col.getName(), columnNo++);
      }

    }

  }

  /**
   * Drops the SET items whose name equals, ignoring case, the base name of a key column in
   * batchColumns, and returns null instead of an empty list. For example, SET Id = 1, Name = 'x'
   * with Id a key yields [Name]; callers compare sizes to detect a key in the SET list.
   */
  private ItemList<ColumnReferenceItem> excludeKeyColumns(ItemList<ColumnReferenceItem> columns, ColumnDescriptor[] batchColumns)
  {
    if (columns == null) {
      return null;
    }
    ItemList list = new ItemList<>();

    for (ColumnReferenceItem col : columns)
    {
      String colName = col.getName();
      boolean found = false;

      for (ColumnDescriptor batchColumn : batchColumns)
      {
        found = (batchColumn.isKey()) && 
          (colName.equalsIgnoreCase(batchColumn
          .getBaseName()));
        if (found)
          break;
      }
      if (found)
        continue;
      list.add(col);
    }

    return list.size() == 0 ? null : list;
  }

  /**
   * Batch path (mode 1). Each source row is added to the result sink as an update row. Then either
   * the single row is updated directly or the statement from buildInsertSelectSql runs for all of them.
   */
  private ExecResult executeBatch(ExecResult fetchedRows)
    throws Exception
  {
    ResultCache sink = this.connection.getResultCache();
    TableReference table = this.targetTable;
    try
    {
      ColumnDescriptor[] fromColumns = fetchedRows.getColumns();

      ItemList<ColumnReferenceItem> keyColumns = 
        getParsedStatement().getStatement().getColumns();

      boolean updateKeyColumns = 
        this.connection.getBooleanOption(ConfigOption.AllowUpdateKeys, false);

      // Unless AllowUpdateKeys is on, an UPDATE whose SET list names a key column is refused: a
      // dropped item makes the sizes differ, and a SET list of keys only comes back null.
      if (!updateKeyColumns)
      {
        int statementColumns = keyColumns.size();
        keyColumns = excludeKeyColumns(keyColumns, fromColumns);

        if ((getParsedStatement().getParseMode() == ParseMode.UPDATE) && 
          ((keyColumns == null) || 
          (statementColumns != keyColumns.size())))
        {
          throw 
            ErrorFactory.create(ErrorCategory.BULK, 
            "Unable to update the key column, the data source does not allow it to be updated.");
        }

      }

      ColumnDescriptor[] toColumns = 
        matchColumns(
        keyColumns, 
        this.connection.getColumns(
        table.getCatalog(), 
        table.getSchema(), 
        table.getName()));

      // The staged table uses the layout from matchColumns; the finally block removes it on every
      // exit.
      sink.defineTable(table, toColumns);

      QueryOptions options = this.connection.getQueryOptions();
      HashMap columnMap = new HashMap();
      Vector values = new Vector();

      prepareBatchValues(keyColumns, fromColumns, columnMap, values);

      List currentRowValues = new ArrayList();

      int rowNo = 0;

      while (fetchedRows.next())
      {
        // Holds the raw values of the row being staged. After the loop it holds the last row,
        // which for a single row is the only one.
        currentRowValues.clear();

        RowMap map = RowMapFactory.create();
        map.setUpdateRow(true);

        // Each row starts from a copy of the shared SET values, and the fetched values are
        // appended in fetch order, matching their positions in columnMap.
        Vector oneRowValues = (Vector)values.clone();

        for (int i = 0; i < fetchedRows.getColumnCount(); i++)
        {
          Object rowValue = fetchedRows.getObject(i);

          currentRowValues.add(rowValue);
          String value = 
            options.formatValue(rowValue);

          oneRowValues.add(value);
        }

        map.setColumnMap(columnMap);
        map.setValues(oneRowValues);
        sink.addRow(table, map);

        rowNo++;
      }

      if (rowNo == 0)
      {
        return new ResultBuilder(this.connection, null).affectedRows(0).build();
      }

      // The strategy text is read from the setting named in the constructor; only BULK, ignoring
      // case, forces the set-based statement for one row.
      String bulkStrategy = this.connection.getString(this.optimizationBehavior);

      boolean mustBulk = StringUtil.equalsIgnoreCase(bulkStrategy, "BULK");

      // One row without the BULK strategy is updated directly. Its staged copy is dropped first,
      // and its raw values are passed because the cursor has already moved past it.
      if ((rowNo == 1) && (!mustBulk))
      {
        sink.remove(table);
        return executeRowsWithResults(fetchedRows, currentRowValues);
      }

      // Otherwise one statement updates the target from all staged rows.
      String sql = buildInsertSelectSql(keyColumns, fromColumns);

      return executeWithCount(StatementWrapper.parse(sql), null);
    }
    finally
    {
      sink.remove(table);
      sink.cleanup();
    }
  }

  /**
   * Batch path for SET values read from columns or functions. The staged layout is the SET values
   * followed by the table's key columns. Each row fetched by executeViaTempTable lists the column
   * and function SET sources before the keys, and fills the empty slots left by prepareRowValues
   * in that order.
   */
  private ExecResult executeBatchChecked(ExecResult fetchedRows)
    throws Exception
  {
    ResultCache sink = this.connection.getResultCache();
    TableReference table = this.targetTable;

    try
    {
      ColumnDescriptor[] srcColumnMetas = this.connection.getColumns(
        table.getCatalog(), 
        table.getSchema(), 
        table.getName());

      ColumnDescriptor[] batchColumnMetas = 
        selectNonNullKeys(srcColumnMetas);

      ItemList<ColumnReferenceItem> keyColumns = 
        getParsedStatement().getStatement().getColumns();

      boolean updateKeyColumns = 
        this.connection.getBooleanOption(ConfigOption.AllowUpdateKeys, false);

      if (!updateKeyColumns)
      {
        int statementColumns = keyColumns.size();
        keyColumns = excludeKeyColumns(keyColumns, batchColumnMetas);

        if ((getParsedStatement().getParseMode() == ParseMode.UPDATE) && 
          ((keyColumns == null) || 
          (statementColumns != keyColumns.size())))
        {
          throw 
            ErrorFactory.create(ErrorCategory.BULK, 
            "Unable to update the key column, the data source does not allow it to be updated.");
        }

      }

      ColumnDescriptor[] columnMetas = 
        matchColumns(
        keyColumns, 
        srcColumnMetas);

      sink.defineTable(table, columnMetas);

      QueryOptions options = this.connection.getQueryOptions();
      HashMap columnMap = new HashMap();
      Vector values = new Vector();

      // One slot per remaining SET item plus one per key column, all starting as null.
      values.setSize(keyColumns.size() + batchColumnMetas.length);

      prepareRowValues(keyColumns, batchColumnMetas, 
        columnMap, values);

      List currentRowValues = new ArrayList();
      int rowNo = 0;

      while (fetchedRows.next())
      {
        currentRowValues.clear();

        RowMap map = RowMapFactory.create();
        map.setUpdateRow(true);

        Vector oneRowValues = (Vector)values.clone();

        int keyIndex = 0; int valueIndex = 0;

        while (valueIndex < fetchedRows.getColumnCount())
        {
          Object rowValue = fetchedRows.getObject(valueIndex);

          currentRowValues.add(rowValue);

          String value = options.formatValue(rowValue);

          // skip the slots already filled from the SET expressions
          Object keyFlag = oneRowValues.get(keyIndex);

          while (keyFlag != null)
          {
            keyFlag = oneRowValues.get(++keyIndex);
          }

          // For example, with SET A = B, C = ? and key Id, the slots start as [null, literal,
          // null]. A fetched row (b, 7) puts b in slot 0, skips slot 1 and puts 7 in slot 2.
          oneRowValues.set(keyIndex, TypeConverter.toLiteral(value, getBatchSize()));

          valueIndex++;
          keyIndex++;
        }

        map.setColumnMap(columnMap);
        map.setValues(oneRowValues);
        sink.addRow(table, map);

        rowNo++;
      }

      if (rowNo == 0)
      {
        return new ResultBuilder(this.connection, null).affectedRows(0).build();
      }

      // A single row is updated by executeWithKeyParams with its raw values, after its staged copy
      // is dropped.
      if (rowNo == 1)
      {
        sink.remove(table);
        return executeWithKeyParams(fetchedRows, currentRowValues);
      }

      String sql = buildInsertSelectSql(keyColumns, batchColumnMetas);

      return executeWithCount(StatementWrapper.parse(sql), null);
    }
    finally
    {
      sink.remove(table);
      sink.cleanup();
    }
  }

  /**
   * Keeps only the columns whose isKey is true, in metadata order.
   */
  private ColumnDescriptor[] selectNonNullKeys(ColumnDescriptor[] srcColumnMetas)
  {
    ColumnLookup keyColumns = new ColumnLookup();

    for (int i = 0; i < srcColumnMetas.length; i++)
    {
      ColumnDescriptor col = srcColumnMetas[i];

      if (col.isKey())
      {
        keyColumns.add(col);
      }

    }

    return keyColumns.toArray();
  }

  /**
   * Per-row path. It runs the SET list once for each fetched key row, with a WHERE that equates
   * each fetched column to that row's value. Each UPDATE adds one status row to the result cache,
   * and the summed update count is returned.
   */
  private ExecResult executeRowsWithResults(ExecResult fetchedRows, List<Object> currentRowValues) throws Exception
  {
    ColumnDescriptor[] originColumns = fetchedRows.getColumns();

    ItemList<ColumnReferenceItem> keyColumns = 
      getParsedStatement().getStatement().getColumns();

    boolean updateKeyColumns = 
      this.connection.getBooleanOption(ConfigOption.AllowUpdateKeys, false);

    // As in executeBatch, a key in the SET list is refused unless AllowUpdateKeys is on.
    if (!updateKeyColumns)
    {
      int statementColumns = keyColumns.size();
      keyColumns = excludeKeyColumns(keyColumns, originColumns);

      if ((getParsedStatement().getParseMode() == ParseMode.UPDATE) && 
        ((keyColumns == null) || (statementColumns != keyColumns
        .size())))
      {
        throw 
          ErrorFactory.create(ErrorCategory.STMT, 
          "Unable to update the key column, the data source does not allow it to be updated.");
      }

    }

    String updateStatement = buildStatementWithoutWhere(keyColumns);

    int iMaxRowCount = 0;

    // The existing bound parameters are repeated for every row, and each row's key values are
    // numbered after them.
    BindParams params = this.bindParams == null ? new BindParams() : this.bindParams;
    List listAll = new ArrayList();

    // A row already read by executeBatch comes first; the remaining rows are drained from the
    // cursor.
    if ((currentRowValues != null) && (currentRowValues.size() > 0))
    {
      listAll.add(currentRowValues.toArray());
    }

    while (fetchedRows.next())
    {
      Object[] vl = new Object[originColumns.length];

      for (int i = 0; i < originColumns.length; i++)
      {
        Object rowValue = fetchedRows.getObject(i);

        vl[i] = rowValue;
      }

      listAll.add(vl);
    }

    setResultColumns(originColumns);

    Exception firstError = null;

    for (int ii = 0; ii < listAll.size(); ii++)
    {
      StringBuilder sbWhere = 
        new StringBuilder(updateStatement).append(" WHERE ");
      BindParams backParams = new BindParams();
      int i = params.size() + 1;

      for (BindParam param : params)
      {
        backParams.add(param);
      }
      String tableName = "";

      // Columns are qualified by the alias when there is one, otherwise by the table name.
      if (!StringUtil.isNullOrEmpty(this.targetTable.getAlias()))
      {
        tableName = "[" + IdentifierUtil.escape(this.targetTable.getAlias(), "[", "]") + "]" + ".";
      }
      else if (!StringUtil.isNullOrEmpty(this.targetTable.getName()))
      {
        tableName = "[" + IdentifierUtil.escape(this.targetTable.getName(), "[", "]") + "]" + ".";
      }

      Object[] singleValue = (Object[])listAll.get(ii);

      // For example, with two bound parameters, alias T and a row (5, null) over Id and Code, the
      // WHERE becomes [T].[Id]=@3 AND [T].[Code] IS NULL, and parameter 3 carries 5.
      for (int ic = 0; ic < fetchedRows.getColumnCount(); ic++)
      {
        Object kvalue = singleValue[ic];

        if (ic > 0)
        {
          sbWhere.append(" AND ");
        }

        sbWhere.append(tableName);

        sbWhere.append(new StringBuilder().append("[").append(IdentifierUtil.escape(originColumns[ic].getBaseName(), "[", "]")).append("]").toString());

        // NULL is matched with IS NULL and takes no parameter, so the numbering skips it.
        if (kvalue == null)
        {
          sbWhere.append(" IS NULL");
        }
        else
        {
          String id = Integer.valueOf(i++).toString();

          backParams.add(new BindParam(id, originColumns[ic].getType(), kvalue));

          sbWhere.append("=").append(new StringBuilder().append("@").append(id).toString());
        }
      }

      String newUpdate = sbWhere.toString();
      ExecResult result = null;
      Exception er = null;
      int recordCount = 0;

      // A failing row is recorded and the loop goes on; the first error is thrown only after every
      // row has run.
      try
      {
        result = executeWithParams(
          StatementWrapper.parse(newUpdate), backParams);
        recordCount = result.getUpdateCount();

        // Negative update counts add nothing to the total.
        iMaxRowCount += recordCount < 0 ? 0 : recordCount;
      }
      catch (Exception ex)
      {
        er = ex;

        if (firstError == null) {
          firstError = er;
        }

      }
      finally
      {
        if (result != null) {
          result.close();
        }
      }
      ResultCache sink = this.connection.getResultCache();
      Vector values = new Vector();

      // Each status row holds a success flag as text, the error code when the error is a
      // FunctionException, the error message, an empty slot, and the update count. On success with
      // rows changed, the first row of the connection's result info follows, one value per fetched
      // column.
      if (er == null)
      {
        values.add("true");
        values.add(null);
        values.add(
          null);

        values.add(
          null);

        values.add(
          StringUtil.valueOf(recordCount));
      }
      else
      {
        values.add("false");

        values.add(er instanceof FunctionException ? 
          ErrorFactory.getCode(
          (FunctionException)er) : 
          null);

        values.add(
          ErrorFactory.getMessage(null, er));

        values.add(
          null);

        values.add(
          StringUtil.valueOf(recordCount));
      }

      if ((er == null) && (recordCount > 0) && (originColumns != null) && (originColumns.length > 0))
      {
        List rowMaps = 
          this.connection.getResultInfo().getRows();

        if ((rowMaps != null) && (rowMaps.size() > 0))
        {
          for (int ci = 0; ci < originColumns.length; ci++)
          {
            values.add(((RowMap)rowMaps.get(0)).getValue(
              originColumns[ci].getName()));
          }
        }

      }
      sink.addRow(
        ResultCache.DEFAULT_KEY, values);
    }

    // The result info is marked complete before the first error, if any, is rethrown.
    this.connection.getResultInfo().setComplete(true);

    if (firstError != null)
    {
      throw firstError;
    }

    return new ResultBuilder(this.connection, null).affectedRows(iMaxRowCount).build();
  }

  /**
   * Per-row path for SET values read from columns or functions. Each such SET value becomes a
   * placeholder, bound per row to the value fetched for it, and the remaining fetched values, the
   * keys, form the WHERE. It relies on executeViaTempTable's order: SET sources first, then key
   * columns.
   */
  private ExecResult executeWithKeyParams(ExecResult fetchedRows, List<Object> currentRowValues)
    throws Exception
  {
    ColumnDescriptor[] srcColumnMetas = this.connection.getColumns(this.targetTable.getCatalog(), this.targetTable.getSchema(), this.targetTable.getName());

    ColumnDescriptor[] batchColumnMetas = selectNonNullKeys(srcColumnMetas);
    ItemList<ColumnReferenceItem> keyColumns = getParsedStatement().getStatement().getColumns();

    boolean updateKeyColumns = this.connection.getBooleanOption(ConfigOption.AllowUpdateKeys, false);

    if (!updateKeyColumns)
    {
      int statementColumns = keyColumns.size();
      keyColumns = excludeKeyColumns(keyColumns, batchColumnMetas);

      if ((getParsedStatement().getParseMode() == ParseMode.UPDATE) && (
        (keyColumns == null) || (statementColumns != keyColumns
        .size())))
      {
        throw 
          ErrorFactory.create(ErrorCategory.STMT, 
          "Unable to update the key column, the data source does not allow it to be updated.");
      }

    }

    ColumnLookup srcLookup = new ColumnLookup(srcColumnMetas);
    ColumnLookup batchInsertColumns = new ColumnLookup();
    BindParams params = this.bindParams == null ? new BindParams() : this.bindParams;
    // Placeholders are numbered after the existing bound parameters, and i ends one past the last
    // placeholder.
    int i = params.size() + 1;
    ItemList newColumns = new ItemList<>();

    for (int ii = 0; ii < keyColumns.size(); ii++)
    {
      ColumnReferenceItem key = keyColumns.get(ii);

      if (((key.getExpression() instanceof ColumnExpression)) || ((key.getExpression() instanceof FunctionColumn)))
      {
        BoundValue bv = new BoundValue(new StringBuilder().append("@").append(i).toString(), 
          null);

        i++;
        newColumns.add(new ColumnExpression(key.getTable(), key
          .getName(), key.getColumnName(), bv));

        // The source column's metadata is found by the SET item's name, and its type is used when
        // the fetched value is bound.
        int index = srcLookup.findColumn(key.getName(), key.getName());

        if (index == -1)
        {
          throw 
            ErrorFactory.create(ErrorCategory.STMT, 
            "The column [{0}] does not exist.", new Object[] { 
            key.getName() });
        }

        batchInsertColumns.add(srcLookup.getColumn(index));
      }
      else {
        newColumns.add(key);
      }

    }

    // The UPDATE is formatted once, with the placeholders and no WHERE, and reused for every row.
    ExpressionFormatter format = ExpressionFormatter.getInstance();
    UpdateStatement updateStatement = new UpdateStatement(null);
    updateStatement.setTable(this.targetTable);
    updateStatement.setColumns(newColumns);
    String updateStr = format.formatStatement(updateStatement);

    // batchInsertColumns now lists the SET-source columns and then the key columns, aligned with
    // each fetched row.
    for (int ic = 0; ic < batchColumnMetas.length; ic++)
    {
      batchInsertColumns.add(batchColumnMetas[ic]);
    }

    int iMaxRowCount = 0;
    List listAll = new ArrayList();

    // A row the caller has already read comes in as currentRowValues because the cursor has moved past
    // it. That row is processed first.
    if ((currentRowValues != null) && (currentRowValues.size() > 0)) { listAll.add(currentRowValues.toArray());
    }

    while (fetchedRows.next())
    {
      Object[] vl = new Object[fetchedRows.getColumns().length];
      for (int ic = 0; ic < fetchedRows
        .getColumns().length; ic++) {
        vl[ic] = fetchedRows.getObject(ic);
      }
      listAll.add(vl);
    }

    for (int ii = 0; ii < listAll.size(); ii++)
    {
      StringBuilder sbWhere = new StringBuilder(updateStr).append(" WHERE ");
      BindParams backParams = new BindParams();
      int paramNo = params.size() + 1;
      // number of leading values that bind the SET expressions
      int end = i - params.size() - 1;

      for (BindParam param : params)
      {
        backParams.add(param);
      }
      Object[] singleValue = (Object[])listAll.get(ii);

      int ic;

      // For example, with one existing parameter and SET A = B with key Id, i is 3 and end is 1. A
      // row (b, 7) then binds b as @2 for the SET and adds [Id]=@3 to the WHERE, prefixed by the
      // table name when the metadata has one.
      for (ic = 0; ic < end; ic++)
      {
        Object kvalue = singleValue[ic];
        String id = Integer.valueOf(paramNo++).toString();
        backParams.add(new BindParam(id, 
          batchInsertColumns.getColumn(ic).getType(), kvalue));
      }

      for (; ic < fetchedRows.getColumnCount(); ic++)
      {
        Object kvalue = singleValue[ic];

        // The first WHERE column is the one at index end, so AND goes before every later one.
        if (ic > end)
        {
          sbWhere.append(" AND ");
        }

        if (!StringUtil
          .isNullOrEmpty(batchInsertColumns
          .getColumn(ic).getTableName()))
        {
          sbWhere.append(new StringBuilder().append("[").append(IdentifierUtil.escape(batchInsertColumns.getColumn(ic).getTableName(), "[", "]")).append("]").toString()).append(".");
        }

        sbWhere.append(new StringBuilder().append("[").append(IdentifierUtil.escape(batchInsertColumns.getColumn(ic).getName(), "[", "]")).append("]").toString());

        if (kvalue == null)
        {
          sbWhere.append(" IS NULL");
        }
        else
        {
          String id = Integer.valueOf(paramNo++).toString();
          backParams.add(new BindParam(id, 
            batchInsertColumns
            .getColumn(ic).getType(), kvalue));
          sbWhere.append("=").append(new StringBuilder().append("@").append(id).toString());
        }

      }

      String newUpdate = sbWhere.toString();
      ExecResult result = null;

      // A failure here is not caught, unlike in executeRowsWithResults: it ends the loop and
      // propagates once the result is closed.
      try
      {
        result = executeWithParams(
          StatementWrapper.parse(newUpdate), backParams);
        iMaxRowCount += result.getUpdateCount();
      }
      finally
      {
        if (result != null)
        {
          result.close();
        }
      }
    }

    return new ResultBuilder(this.connection, null).affectedRows(iMaxRowCount).build();
  }

  /**
   * Pairs a parsed query with the parameters it needs. executeRowByRow and its helpers return it,
   * and executeBatchManagerInsert runs it.
   */
  class SqlWithParams
  {
    private StatementWrapper sql;
    private BindParams parameters;

    public SqlWithParams(StatementWrapper bindSql, BindParams bindParams)
    {
      this.sql = bindSql;
      this.parameters = bindParams;
    }

    public StatementWrapper getSql() {
      return this.sql;
    }

    public BindParams getParameters() {
      return this.parameters;
    }
  }
}
