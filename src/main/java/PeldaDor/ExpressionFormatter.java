/*
 * Turns parse trees into SQL strings by recursive descent. formatStatement picks a branch by
 * statement type and builds the text in one StringBuilder, calling formatSelectBlock, formatMerge,
 * tableAndAlias and formatValues. These reach formatExpression for every expression, and
 * formatExpression calls back into formatStatement for subqueries. The ConnectionContext is asked
 * at fixed points for dialect pieces: names, table aliases, column definitions, upserts, parameter
 * lists and ALTER actions. The quoter and options are read on every call, so set them before
 * formatting; text already returned does not change.
 */
package PeldaDor;

/**
 * Writes a parse tree back as SQL text in a dialect: the dialect's hooks write names, table
 * references, ALTER actions and expressions of their own, the rest is standard SQL. LIMIT and
 * OFFSET are written as OFFSET n ROWS FETCH FIRST n ROWS ONLY, or with TOP in a dialect that
 * limits with it.
 */
public class ExpressionFormatter
{
  /**
   * Never reassigned; the constructor passes it through SqlParser.orGeneric, which is also how
   * getInstance's null context is handled.
   */
  private final ConnectionContext context;
  /**
   * Optional; while it is null, names go through the context's formatName instead of being escaped
   * and quoted.
   */
  private IdentifierQuoter quoter;
  /**
   * Kept as Object and used only where it is a SqlDialect; null or any other value leaves booleans
   * to TokenReader like any other value.
   */
  private Object options;

  private ExpressionFormatter(ConnectionContext context)
  {
    this.context = SqlParser.orGeneric(context);
  }

  /**
   * The formatter of the generic dialect.
   */
  public static ExpressionFormatter getInstance()
  {
    return new ExpressionFormatter(null);
  }

  public static ExpressionFormatter create(ConnectionContext context)
  {
    return new ExpressionFormatter(context);
  }

  /**
   * Every name is then written with this quoter.
   */
  public void setQuoter(IdentifierQuoter quoter)
  {
    this.quoter = quoter;
  }

  /**
   * The dialect's format options (SqlDialect.getFormatOptions(): the dialect, whose capabilities the
   * formatter asks); the generic SQL needs none.
   */
  public void setOptions(Object options)
  {
    this.options = options;
  }

  /**
   * Every identifier the formatter writes (aliases, column names, window names) passes through
   * here, so the quoter and dialect rules apply in one place.
   */
  private String name(String name) throws Exception
  {
    if (this.quoter != null)
      return this.quoter.quote(this.context.escapeString(name, null, null));
    return this.context.formatName(name);
  }

  /**
   * The table's name, without alias.
   */
  public String formatTable(TableReference table) throws Exception
  {
    // Fully left to the dialect; qualifier and tableAndAlias rely on this for unaliased tables.
    return this.context.formatTableName(table);
  }

  /**
   * Select items with their aliases, separated by commas.
   */
  public String formatColumns(ItemList<? extends ColumnReferenceItem> columns) throws Exception
  {
    StringBuilder sb = new StringBuilder();
    for (ColumnReferenceItem column : columns) {
      if (sb.length() > 0)
        sb.append(", ");
      sb.append(formatExpression(column));
      // The alias is written only when it is flagged and present, and never after a wildcard, so
      // "t.*" never gets an AS.
      if (column.isAliased() && column.getAlias() != null && !(column instanceof WildcardExpression))
        sb.append(" AS ").append(name(column.getAlias()));
    }
    return sb.toString();
  }

  /**
   * Expressions separated by commas.
   */
  public String formatList(Iterable<? extends Expression> list) throws Exception
  {
    StringBuilder sb = new StringBuilder();
    for (Expression e : list) {
      if (sb.length() > 0)
        sb.append(", ");
      sb.append(formatExpression(e));
    }
    return sb.toString();
  }

  /**
   * The expression, in parentheses when it is built of operators.
   */
  public String formatOperand(Expression e) throws Exception
  {
    String s = formatExpression(e);
    // && binds tighter than ||: any BinaryExpression is wrapped, and a Condition is wrapped unless
    // it is a subquery, which already writes its own parentheses. For example (a + b) * c nests a
    // BinaryExpression on the left and comes out "(a + b) * c".
    return e instanceof BinaryExpression || e instanceof Condition && !(e instanceof SubqueryExpression) ? "(" + s + ")" : s;
  }

  public String formatExpression(Expression e) throws Exception
  {
    // The dialect hook goes first, and a non-null answer overrides every built-in case below, so a
    // dialect can rewrite any node.
    String own = this.context.formatExpression(e);
    if (own != null)
      return own;
    // Checked before ColumnExpression so a wildcard is written as "*" or "qualifier.*" rather than
    // as a column name.
    if (e instanceof WildcardExpression) {
      TableReference t = ((WildcardExpression) e).getTable();
      return t == null ? "*" : qualifier(t) + ".*";
    }
    // A LiteralColumn is excluded here and falls through to the later branches instead of being
    // written as a quoted name.
    if (e instanceof ColumnExpression && !(e instanceof LiteralColumn)) {
      ColumnExpression c = (ColumnExpression) e;
      return c.getTable() == null ? name(c.getName()) : qualifier(c.getTable()) + "." + name(c.getName());
    }
    if (e instanceof FunctionColumn) {
      FunctionColumn f = (FunctionColumn) e;
      // A two-argument CAST stores the target type as its second argument; that argument's value
      // text is written after AS rather than formatted as an expression.
      if (StringUtil.equalsIgnoreCase(f.getName(), "CAST") && f.getArguments().size() == 2)
        return "CAST(" + formatExpression(f.getArguments().get(0)) + " AS " + f.getArguments().get(1).getValue().toText("") + ")";
      // A window function either refers to a named window, written through name(), or carries an
      // inline OverClause binding, written by formatWindow.
      if (f instanceof WindowFunctionColumn)
        return ColumnParser.formatFunction(f, this) + " OVER " + (((WindowFunctionColumn) f).getWindow() != null
            ? name(((WindowFunctionColumn) f).getWindow()) : formatWindow((OverClause) f.getBinding()));
      return ColumnParser.formatFunction(f, this);
    }
    // A select item with an expression is written as that expression; only without one is its
    // child tried; the alias is added by formatColumns.
    if (e instanceof ColumnReferenceItem && ((ColumnReferenceItem) e).getExpression() != null)
      return formatExpression(((ColumnReferenceItem) e).getExpression());
    if (e instanceof ColumnReferenceItem && ((ColumnReferenceItem) e).getChild() != null)
      return formatExpression(((ColumnReferenceItem) e).getChild());
    if (e instanceof BoundValue) {
      BoundValue b = (BoundValue) e;
      // Parameters and missing values give null here, so neither the boolean nor the date branch
      // can catch them.
      Object v = b.isParameter() || b.getValue() == null ? null : b.getValue().getObject();
      // A database without a boolean type (the dialect's options tell) takes 1 and 0.
      if (v instanceof Boolean && this.options instanceof SqlDialect && !((SqlDialect) this.options).supportsBooleanType())
        return (Boolean) v ? "1" : "0";
      // A date, time or timestamp value gets its type keyword before the literal, for example
      // "DATE " followed by the literal TokenReader.formatValue writes.
      if (dateTimeType(v) != null)
        return dateTimeType(v) + " " + TokenReader.formatValue(b.getValue(), this.quoter);
      // A parameter is written by its name, an identifier by its raw text, and anything else as a
      // literal through TokenReader with the current quoter.
      return b.isParameter() ? b.getParameterName() : b.isIdentifier() ? b.getText() : TokenReader.formatValue(b.getValue(), this.quoter);
    }
    if (e instanceof BinaryExpression) {
      BinaryExpression b = (BinaryExpression) e;
      return formatOperand(b.getLeft()) + " " + b.getOperator() + " " + formatOperand(b.getRight());
    }
    if (e instanceof OperatorExpression)
      return formatComparison((OperatorExpression) e);
    if (e instanceof LogicalCondition) {
      LogicalCondition r = (LogicalCondition) e;
      String op = r.getOperator() == LogicalOperator.And ? " AND " : " OR ";
      // Each side is parenthesized only when it is a logical condition with the other operator, so
      // a AND b AND c stays flat and a AND (b OR c) keeps its grouping.
      return logicalOperand(r.getLeft(), r.getOperator()) + op + logicalOperand(r.getRight(), r.getOperator());
    }
    if (e instanceof NegatedExpression)
      return "NOT (" + formatExpression(((NegatedExpression) e).getOperand()) + ")";
    if (e instanceof ExistsExpression)
      return "EXISTS (" + formatStatement(((ExistsExpression) e).getExpression()) + ")";
    if (e instanceof InSubQueryExpression) {
      InSubQueryExpression in = (InSubQueryExpression) e;
      return formatOperand(in.getOperand()) + " IN (" + formatStatement(in.getSubQuery()) + ")";
    }
    if (e instanceof QuantifiedCondition) {
      QuantifiedCondition q = (QuantifiedCondition) e;
      return formatOperand(q.getLeft()) + " " + q.getOperator() + " " + q.getQuantifier() + " (" + formatStatement(q.getExpression()) + ")";
    }
    if (e instanceof SubqueryExpression)
      return "(" + formatStatement(((SubqueryExpression) e).getExpression()) + ")";
    if (e instanceof ListExpression)
      return "(" + formatList(java.util.Arrays.asList(((ListExpression) e).getItems())) + ")";
    if (e instanceof CastExpression) {
      CastExpression c = (CastExpression) e;
      return "CAST(" + formatExpression(c.getExpression()) + " AS " + ColumnParser.formatDataType(c.getName(), c.getPrecision(), c.getScale()) + ")";
    }
    // Constant truth is written as a comparison, "1 = 1" or "1 = 0", which needs no boolean
    // literal in the target SQL.
    if (e instanceof BooleanExpression)
      return Boolean.TRUE.equals(e.getValue().getObject()) ? "1 = 1" : "1 = 0";
    if (e instanceof Keyword)
      return ((Keyword) e).getText();
    // Any expression type without a branch ends here; the error names its class.
    throw ErrorFactory.create(ErrorCategory.STMT, "The expression {0} cannot be written as SQL.", e.getClass().getSimpleName());
  }

  /**
   * DATE, TIME or TIMESTAMP for a value of that type, which is written as a typed literal; else null.
   */
  static String dateTimeType(Object value)
  {
    return value instanceof java.sql.Date ? "DATE" : value instanceof java.sql.Time ? "TIME" : value instanceof java.sql.Timestamp ? "TIMESTAMP" : null;
  }

  /**
   * The CROSS APPLY chain: " CROSS APPLY fn(args) [WITH (columns)] AS alias" for each of its table
   * functions.
   */
  public String formatFilter(CrossApplyEntry filter) throws Exception
  {
    StringBuilder sb = new StringBuilder();
    // The entries form a chain linked through getNext; each one adds its own CROSS APPLY clause,
    // and a null filter writes nothing.
    for (CrossApplyEntry f = filter; f != null; f = f.getNext()) {
      sb.append(" CROSS APPLY ").append(formatExpression(f.getFunction()));
      // The WITH list opens at index 0 and closes at the last index, so one column gives " WITH
      // (col)", and a null or empty list writes no WITH at all.
      for (int i = 0; f.getColumns() != null && i < f.getColumns().size(); i++)
        sb.append(i > 0 ? ", " : " WITH (").append(this.context.formatColumnDefinition(f.getColumns().get(i)))
            .append(i == f.getColumns().size() - 1 ? ")" : "");
      if (f.getAlias() != null)
        sb.append(" AS ").append(name(f.getAlias()));
    }
    return sb.toString();
  }

  private String logicalOperand(Expression e, LogicalOperator op) throws Exception
  {
    String s = formatExpression(e);
    // Same-operator children are left bare because AND and OR are each associative; only a mixed
    // child needs its grouping kept.
    return e instanceof LogicalCondition && ((LogicalCondition) e).getOperator() != op ? "(" + s + ")" : s;
  }

  private String formatComparison(OperatorExpression c) throws Exception
  {
    switch (c.getOperator()) {
      case TRUE:
        return "1 = 1";
      case FALSE:
        return "1 = 0";
      case IN:
        // When the right side is a subquery, its statement is written directly inside "IN (...)"
        // instead of going through formatOperand, which would add a second pair of parentheses.
        if (c.getRight() instanceof InSubQueryExpression)
          return formatOperand(c.getLeft()) + " IN (" + formatStatement(((InSubQueryExpression) c.getRight()).getSubQuery()) + ")";
        // A ListExpression on the right writes its own parentheses, for example "x IN (1, 2)".
        return formatOperand(c.getLeft()) + " IN " + formatOperand(c.getRight());
      case IS:
        // A missing right side and a null value both come out as "IS NULL".
        return formatOperand(c.getLeft()) + " IS " + (c.getRight() == null || c.getRight().isNull() ? "NULL" : formatExpression(c.getRight()));
      default:
        // Other operators are written by their toString between the operands; an escape
        // expression, as in LIKE, follows as " ESCAPE ...".
        String s = formatOperand(c.getLeft()) + " " + c.getOperator() + " " + formatOperand(c.getRight());
        return c.getEscape() == null ? s : s + " ESCAPE " + formatExpression(c.getEscape());
    }
  }

  private String qualifier(TableReference t) throws Exception
  {
    // Once a table has an alias, SQL refers to it only by that alias, so column and wildcard
    // qualifiers prefer it.
    return t.hasAlias() ? name(t.getAlias()) : formatTable(t);
  }

  /**
   * A FROM item: the table or derived table with its alias, and the joins that follow it.
   */
  public String formatTableReference(TableReference t) throws Exception
  {
    // The first table's CROSS APPLY chain comes right after it, and each joined table's chain
    // comes after that join's ON condition.
    StringBuilder sb = new StringBuilder(tableAndAlias(t)).append(formatFilter(t.getCrossApply()));
    for (JoinClause join : t.getJoins()) {
      sb.append(' ').append(joinKeyword(join)).append(' ').append(tableAndAlias(join.getTable()));
      if (join.getCondition() != null)
        sb.append(" ON ").append(formatExpression(join.getCondition()));
      sb.append(formatFilter(join.getTable().getCrossApply()));
    }
    return sb.toString();
  }

  private static String joinKeyword(JoinClause join)
  {
    switch (join.getJoinType()) {
      case LEFT:
        return "LEFT OUTER JOIN";
      case LEFT_SEMI:
        return "LEFT SEMI JOIN";
      case LEFT_ANTI:
        return "LEFT ANTI JOIN";
      case RIGHT:
        return "RIGHT OUTER JOIN";
      case FULL:
        return "FULL OUTER JOIN";
      case CROSS:
        return "CROSS JOIN";
      case INNER:
        // An INNER join with no condition is written as CROSS JOIN, because INNER JOIN needs an ON
        // clause.
        return join.getCondition() == null ? "CROSS JOIN" : "INNER JOIN";
      // Any other join type is written as INNER JOIN.
      default:
        return "INNER JOIN";
    }
  }

  private String tableAndAlias(TableReference t) throws Exception
  {
    // A VALUES derived table also needs its column names after the alias, for example "(VALUES (1,
    // 2))" then the alias, then " (a, b)".
    if (t.getSubquery() instanceof ValuesDerivedTable)
      return "(" + formatStatement(t.getSubquery()) + ")" + (t.hasAlias() ? this.context.formatTableAlias(t) : "") + " ("
          + formatColumns(t.getSubquery().getColumns()) + ")";
    if (t.getSubquery() != null)
      return "(" + formatStatement(t.getSubquery()) + ")" + (t.hasAlias() ? this.context.formatTableAlias(t) : "");
    String s = t.isTableFunction() ? formatExpression(t.getTableFunction()) : formatTable(t);
    // An alias equal to the table name (case-sensitive) is left out, so a table parsed with its
    // own name as alias is written once.
    return t.hasAlias() && !t.getAlias().equals(t.getName()) ? s + this.context.formatTableAlias(t) : s;
  }

  /**
   * The statement as SQL.
   */
  public String formatStatement(Statement s) throws Exception
  {
    StringBuilder sb = new StringBuilder();
    if (s instanceof ValuesDerivedTable) {
      sb.append("VALUES ");
      ItemList<Expression> rows = ((ValuesDerivedTable) s).getRows();
      for (int i = 0; i < rows.size(); i++)
        sb.append(i > 0 ? ", " : "").append(rows.get(i) instanceof ListExpression ? formatExpression(rows.get(i)) : "(" + formatExpression(rows.get(i)) + ")");
    } else if (s instanceof SelectStatement) {
      SelectStatement select = (SelectStatement) s;
      // TOP is used only when it can stand alone: a dialect that limits with TOP, a LIMIT, no
      // OFFSET, no DISTINCT and no set operation. Example: LIMIT 10 alone gives "SELECT TOP (10)
      // ...", and no FETCH clause follows.
      boolean top = this.context.limitsWithTop() && select.getLimit() != null && select.getOffset() == null && !select.isDistinct()
          && !(s instanceof SetOperationStatement);
      // In a TOP dialect, any limit that cannot use TOP falls back to OFFSET/FETCH. With DISTINCT
      // and LIMIT 10 this gives " OFFSET 0 ROWS FETCH FIRST 10 ROWS ONLY", since offset is then
      // true with no OFFSET value.
      boolean offset = select.getOffset() != null || this.context.limitsWithTop() && select.getLimit() != null && !top;
      if (s instanceof SetOperationStatement) {
        SetOperationStatement set = (SetOperationStatement) s;
        // An underscore in the operator's constant name becomes a space, so a constant such as
        // UNION_ALL is written UNION ALL.
        sb.append(setSide(set.getLeft())).append(' ').append(set.getOperator().name().replace('_', ' ')).append(' ')
            .append(setSide(set.getRight()));
      } else
        formatSelectBlock(select, sb, top);
      // OFFSET in the TOP dialect needs an ORDER BY; a placeholder is added only when the
      // statement has none, so two ORDER BY clauses are never written.
      if (offset && this.context.limitsWithTop() && select.getOrderBy().isEmpty())
        sb.append(" ORDER BY (SELECT NULL)");
      formatOrderBy(select.getOrderBy(), sb);
      if (offset)
        sb.append(" OFFSET ").append(select.getOffset() == null ? "0" : formatExpression(select.getOffset())).append(" ROWS");
      if (select.getLimit() != null && !top)
        sb.append(" FETCH FIRST ").append(formatExpression(select.getLimit())).append(" ROWS ONLY");
    } else if (s instanceof ValuesStatement && "UPSERT".equals(s.getName()) && !s.getItems().isEmpty()) {
      return this.context.formatUpsert((ValuesStatement) s, this);
    } else if (s instanceof ValuesStatement) {
      ValuesStatement v = (ValuesStatement) s;
      sb.append("UPSERT".equals(v.getName()) ? "UPSERT" : "INSERT").append(" INTO ").append(formatTable(v.getTable()));
      if (!v.getColumns().isEmpty())
        sb.append(" (").append(formatNames(v.getColumns())).append(')');
      sb.append(formatValues(v));
    } else if (s instanceof CopyStatement) {
      CopyStatement c = (CopyStatement) s;
      // With a select, the statement is written as REPLICATE or CACHE followed by the table and
      // the query; COPY is used only without one.
      if (c.getSelect() != null)
        return ("REPLICATE".equals(c.getName()) ? "REPLICATE " : "CACHE ") + formatTable(c.getTable()) + " " + formatStatement(c.getSelect());
      sb.append("COPY ").append(formatTable(c.getTable()));
      // A column list that starts with a wildcard means all columns, so no list is written.
      if (!c.getColumns().isEmpty() && !(c.getColumns().get(0) instanceof WildcardExpression)) {
        // The column names as written (the parser keeps their quotes), without the table.
        sb.append(" (");
        for (int i = 0; i < c.getColumns().size(); i++)
          sb.append(i > 0 ? ", " : "").append(c.getColumns().get(i).getName());
        sb.append(')');
      }
      // The file name is written as a VARCHAR string literal, without the identifier quoter.
      sb.append(" FROM ").append(TokenReader.formatValue(new SqlValue(java.sql.Types.VARCHAR, c.getFileName()), null));
      // The options text is appended trimmed and unchanged; blank options add nothing.
      if (!StringUtil.isBlank(c.getOptions()))
        sb.append(' ').append(c.getOptions().trim());
    } else if (s instanceof AlterTableStatement) {
      AlterTableStatement a = (AlterTableStatement) s;
      sb.append("ALTER TABLE ").append(a.isIfExists() ? "IF EXISTS " : "").append(formatTable(a.getTable()))
          .append(this.context.alterTableSql(a.getAction()));
    } else if (s instanceof MergeStatement) {
      formatMerge((MergeStatement) s, sb);
    } else if (s instanceof VirtualStatement) {
      ItemList<ColumnDefinition> defs = new ItemList<ColumnDefinition>();
      // Each column is cast to ColumnDefinition into a typed list, so the same list feeds both the
      // column definitions and formatPrimaryKey.
      for (Object column : (ItemList<?>) s.getColumns())
        defs.add((ColumnDefinition) column);
      sb.append("CREATE TABLE ").append(formatTable(s.getTable())).append(" (");
      for (int i = 0; i < defs.size(); i++)
        sb.append(i > 0 ? ", " : "").append(this.context.formatColumnDefinition(defs.get(i)));
      String key = this.context.formatPrimaryKey(defs);
      // The primary-key clause goes after the columns, before the closing parenthesis, only when
      // the dialect returns one.
      sb.append(key == null ? "" : ", " + key).append(')');
    } else if (s instanceof CallStatement && ("EXEC".equals(s.getName()) || "EXECUTE".equals(s.getName()))) {
      // EXEC p a, @b = c: the arguments are name and value pairs, the name null by position.
      sb.append("EXEC ").append(formatTable(s.getTable()));
      for (int i = 0; i < s.getParameters().size(); i++) {
        ColumnExpression arg = (ColumnExpression) s.getParameters().get(i);
        sb.append(i > 0 ? ", " : " ").append(arg.getName() == null ? "" : arg.getName() + " = ").append(formatExpression(arg.getExpression()));
      }
    } else if (s instanceof CallStatement) {
      // The parameter list, parentheses included, is left entirely to the dialect.
      sb.append("CALL ").append(formatTable(s.getTable())).append(this.context.formatParameterList(s));
    } else if (s instanceof UpdateStatement) {
      sb.append("UPDATE ").append(tableAndAlias(s.getTable())).append(" SET ");
      for (int i = 0; i < s.getColumns().size(); i++) {
        ColumnReferenceItem c = s.getColumns().get(i);
        sb.append(i > 0 ? ", " : "").append(name(c.getName())).append(" = ").append(formatExpression(c.getExpression()));
      }
      ItemList<TableReference> sources = ((UpdateStatement) s).getSources();
      // Extra source tables become an UPDATE ... FROM list; a null or empty list writes no FROM
      // clause.
      for (int i = 0; sources != null && i < sources.size(); i++)
        sb.append(i > 0 ? ", " : " FROM ").append(formatTableReference(sources.get(i)));
      where(s, sb);
    } else if (s instanceof DeleteStatement) {
      sb.append("DELETE FROM ").append(tableAndAlias(s.getTable()));
      where(s, sb);
    } else
      throw ErrorFactory.create(ErrorCategory.STMT, "The {0} statement cannot be written as SQL.", s.getName());
    return sb.toString();
  }

  private void formatOrderBy(ItemList<OrderByItem> orderBy, StringBuilder sb) throws Exception
  {
    // Shared by SELECT and window specs; direction and NULLS ordering are each added only when
    // set.
    for (int i = 0; i < orderBy.size(); i++) {
      OrderByItem o = orderBy.get(i);
      sb.append(i > 0 ? ", " : " ORDER BY ").append(formatExpression(o.getExpression()));
      if (o.getDirection() != null)
        sb.append(' ').append(o.getDirection());
      if (o.getNullOrdering() != null)
        sb.append(" NULLS ").append(o.getNullOrdering());
    }
  }

  /**
   * A window specification: "([PARTITION BY ...] [ORDER BY ...] [frame])".
   */
  private String formatWindow(OverClause over) throws Exception
  {
    StringBuilder sb = new StringBuilder();
    if (!over.getPartitionBy().isEmpty())
      sb.append(" PARTITION BY ").append(formatList(over.getPartitionBy()));
    formatOrderBy(over.getOrderBy(), sb);
    if (over.getFrame() != null)
      sb.append(' ').append(over.getFrame());
    // Trimming removes the leading space of the first clause; a window with nothing in it is
    // written "()".
    return "(" + sb.toString().trim() + ")";
  }

  /**
   * The rows of an INSERT, " VALUES (...), (...)" or " SELECT ...".
   */
  public String formatValues(ValuesStatement v) throws Exception
  {
    // Returns text with a leading space, because callers append it right after the column list.
    if (v.getSelect() != null)
      return " " + formatStatement(v.getSelect());
    StringBuilder sb = new StringBuilder(" VALUES ");
    for (int i = 0; i < v.getRows().size(); i++)
      sb.append(i > 0 ? ", " : "").append('(').append(formatList(java.util.Arrays.asList(v.getRows().get(i)))).append(')');
    return sb.toString();
  }

  /**
   * The names of the columns, separated by commas.
   */
  public String formatNames(Iterable<? extends ColumnReferenceItem> columns) throws Exception
  {
    StringBuilder sb = new StringBuilder();
    for (ColumnReferenceItem c : columns)
      sb.append(sb.length() > 0 ? ", " : "").append(name(c.getName()));
    return sb.toString();
  }

  private String setSide(SelectStatement side) throws Exception
  {
    String s = formatStatement(side);
    // A side with its own ORDER BY, LIMIT or OFFSET is parenthesized, so those clauses stay with
    // that side and do not apply to the whole set operation.
    return side.getOrderBy().isEmpty() && side.getLimit() == null && side.getOffset() == null ? s : "(" + s + ")";
  }

  private void where(Statement s, StringBuilder sb) throws Exception
  {
    // Only UPDATE, DELETE and the SELECT block use this, and each calls it after its FROM part,
    // where WHERE belongs.
    if (s.getWhere() != null)
      sb.append(" WHERE ").append(formatExpression(s.getWhere()));
  }

  private void formatSelectBlock(SelectStatement select, StringBuilder sb, boolean top) throws Exception
  {
    sb.append("SELECT ");
    if (select.isDistinct())
      sb.append("DISTINCT ");
    // TOP comes after DISTINCT and before the select list; formatStatement has already ruled out
    // DISTINCT together with TOP.
    if (top)
      sb.append("TOP (").append(formatExpression(select.getLimit())).append(") ");
    sb.append(formatColumns(select.getColumns()));
    // A ScopeContext lists every FROM table, and each is written with its own joins. Other selects
    // have at most one table, and with none no FROM is written.
    Iterable<TableReference> tables = select instanceof ScopeContext ? ((ScopeContext) select).getTables()
        : select.getTable() == null ? new ItemList<TableReference>() : java.util.Collections.singletonList(select.getTable());
    String from = "";
    for (TableReference t : tables)
      from += (from.isEmpty() ? " FROM " : ", ") + formatTableReference(t);
    sb.append(from);
    where(select, sb);
    if (!select.getGroupBy().isEmpty())
      sb.append(" GROUP BY ").append(formatList(select.getGroupBy()));
    if (select.getHaving() != null)
      sb.append(" HAVING ").append(formatExpression(select.getHaving()));
    // Named windows follow HAVING as one WINDOW clause; each entry must be an OverClause with a
    // name.
    ItemList<Object> windows = select instanceof ScopeContext ? ((ScopeContext) select).getWindowList() : new ItemList<Object>();
    for (int i = 0; i < windows.size(); i++)
      sb.append(i > 0 ? ", " : " WINDOW ").append(name(((OverClause) windows.get(i)).getName())).append(" AS ")
          .append(formatWindow((OverClause) windows.get(i)));
  }

  private void formatMerge(MergeStatement m, StringBuilder sb) throws Exception
  {
    sb.append("MERGE INTO ").append(tableAndAlias(m.getTargetTable())).append(" USING ").append(tableAndAlias(m.getUsingSource()))
        .append(" ON ").append(formatExpression(m.getOnCondition()));
    // Actions are written in their list order; an action that is neither delete nor update is read
    // as an InsertAction.
    for (MergeAction action : m.getMergeActions()) {
      if (action instanceof DeleteAction)
        sb.append(" WHEN MATCHED THEN DELETE");
      else if (action instanceof UpdateAction) {
        sb.append(" WHEN MATCHED THEN UPDATE SET ");
        ItemList<ColumnReferenceItem> set = ((UpdateAction) action).getAssignments();
        for (int i = 0; i < set.size(); i++)
          sb.append(i > 0 ? ", " : "").append(name(set.get(i).getName())).append(" = ").append(formatExpression(set.get(i).getExpression()));
      } else {
        ItemList<ColumnReferenceItem> values = ((InsertAction) action).getValues();
        StringBuilder names = new StringBuilder();
        ItemList<Expression> exprs = new ItemList<Expression>();
        // Names and expressions are collected in one pass, so the INSERT column list and its
        // VALUES line up position by position.
        for (ColumnReferenceItem c : values) {
          names.append(names.length() > 0 ? ", " : "").append(name(c.getName()));
          exprs.add(c.getExpression());
        }
        sb.append(" WHEN NOT MATCHED THEN INSERT (").append(names).append(") VALUES (").append(formatList(exprs)).append(')');
      }
    }
  }
}
