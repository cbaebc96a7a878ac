package PeldaDor;

import java.util.List;

/**
 * Tells statements and tables apart by their names and parsed kinds.
 */
public class StatementClassifier
{
  /**
   * A SELECT on one of the driver's own tables (MetaTables).
   */
  public static boolean isSystemQuery(StatementWrapper statement)
  {
    SelectStatement select = statement.getSelect();
    TableReference table = select == null ? null : select.getTable();
    return table != null && MetaTables.isMetaTable(table.getCatalog(), table.getSchema(), table.getName());
  }

  public static boolean isSet(String kind)
  {
    return "SET".equalsIgnoreCase(kind.trim());
  }

  /**
   * DDL other than on tables and views, which have statements of their own: CREATE, DROP,
   * ALTER or RENAME of an index, schema, database, user, sequence...
   */
  public static boolean isDdl(String kind)
  {
    String[] words = kind.trim().toUpperCase().split("\\s+");
    if (!StringUtil.containsIgnoreCase(new String[] {"CREATE", "DROP", "ALTER", "RENAME"}, words[0])) return false;
    String object = words.length > 1 ? words[1] : "";
    return !object.equals("TABLE") && !object.equals("VIEW") && !object.equals("LOCAL");
  }

  /**
   * An UPDATE or DELETE.
   */
  public static boolean isModification(StatementWrapper statement)
  {
    return statement.getUpdate() != null || statement.getDelete() != null;
  }

  /**
   * The table function NATIVEQUERY('text'), whose text goes to the source as written.
   */
  public static boolean isNativeQueryFunction(TableReference table)
  {
    return table != null && "NATIVEQUERY".equalsIgnoreCase(table.getName());
  }

  /**
   * Temporary tables are named #name.
   */
  public static boolean isTempTable(String name)
  {
    return name != null && name.startsWith("#");
  }

  /**
   * The temporary table that holds the rows bound for a table; a temp table holds its own.
   */
  public static TableReference getTempTableName(TableReference table)
  {
    return TableReference.builder(isTempTable(table.getName()) ? table.getName() : "#" + table.getName()).build();
  }

  /**
   * Adds to out the items the matcher matches (match gives 0).
   */
  public static <T> void collect(Iterable<? extends T> items, ItemList<T> out, NodeMatcher<T> matcher)
  {
    if (items == null) return;
    for (T item : items)
      if (matcher.match(item) == 0) out.add(item);
  }

  /**
   * A plain named table: no subquery, nested join or table function.
   */
  public static boolean isTable(TableReference table)
  {
    return table != null && table.getSubquery() == null && table.getNestedJoin() == null && !table.isTableFunction();
  }

  /**
   * The tables of the statement's FROM (each comma-separated item), with their joined and nested
   * tables, when the filter's value is TRUE (a null filter always holds).
   */
  public static ItemList<TableReference> collectTables(Statement statement, Condition filter)
  {
    ItemList<TableReference> tables = new ItemList<TableReference>();
    SqlValue holds = filter == null ? null : filter.getValue();
    if (filter != null && (holds == null || !Boolean.TRUE.equals(holds.getObject()))) return tables;
    if (statement instanceof ScopeContext)
      for (TableReference item : ((ScopeContext)statement).getTables()) addTables(item, tables);
    else addTables(statement.getTable(), tables);
    return tables;
  }

  private static void addTables(TableReference table, ItemList<TableReference> tables)
  {
    for (; table != null; table = table.getJoin() == null ? null : table.getJoin().getTable())
    {
      tables.add(table);
      addTables(table.getNestedJoin(), tables);
    }
  }

  /**
   * The plain columns that the expression reads, outside its subqueries (which have tables of
   * their own), in order.
   */
  public static ItemList<ColumnExpression> collectColumns(Expression expression) throws Exception
  {
    ItemList<ColumnExpression> columns = new ItemList<ColumnExpression>();
    if (expression == null) return columns;
    new TreeRewriter()
    {
      protected ColumnReferenceItem rewriteColumn(ColumnReferenceItem item) throws Exception
      {
        if (item instanceof ColumnExpression && item.getExpression() == null) columns.add((ColumnExpression)item);
        return super.rewriteColumn(item);
      }

      protected boolean rewriteNode(Statement node)
      {
        return false;
      }
    }.rewriteExpression(expression);
    return columns;
  }

  /**
   * The expressions joined by the operator (AND, OR), null ones left out; null when none is left.
   */
  public static Condition combine(List<Expression> expressions, LogicalOperator operator)
  {
    Expression result = null;
    for (Expression e : expressions)
    {
      if (e != null) result = result == null ? e : new LogicalCondition(result, operator, e);
    }
    return (Condition)result;
  }
}
