package PeldaDor;

/**
 * The nested select rule of the engine: a function of the select list that is registered for the
 * engine reads its input columns, and the aggregates of its arguments, through an inner query that
 * the source runs. Aggregates stay in the inner query, and aliases that are reserved words are
 * dropped from it.
 */
public class SelectResolver extends NestedSelectRewriter
{
  /** The connection whose functions the engine computes; null when not known. */
  private final DriverConnectionBase connection;
  /** Whether the inner query groups the rows, which reads the aggregates whole; else it reads their arguments. */
  boolean grouped = true;

  public SelectResolver(RewriteContext rc, String alias)
  {
    this(rc, alias, null);
  }

  public SelectResolver(RewriteContext rc, String alias, DriverConnectionBase connection)
  {
    super(rc, alias);
    this.connection = connection;
  }

  /**
   * The columns and aggregates the function reads; a function among its arguments that the engine
   * cannot compute (one only the source has) is read whole, the source computing it.
   */
  @Override
  protected ItemList<ColumnReferenceItem> expandColumns(RewriteContext rc, TableReference table, FunctionColumn column)
  {
    ItemList<ColumnReferenceItem> columns = new ItemList<ColumnReferenceItem>();
    for (Expression arg : column.getArguments())
      collect(arg, columns);
    return columns;
  }

  /**
   * Adds the columns and aggregates the expression reads, and whole each function in it that the
   * engine cannot compute (it computes NEGATE, a minus sign, too), through its functions and operators.
   */
  void collect(Expression e, ItemList<ColumnReferenceItem> columns)
  {
    ExpressionUtils.rewriteExpression(e, null, new RewriteRule()
    {
      public boolean applies(Expression e, Expression parent)
      {
        String name = e instanceof FunctionColumn ? ((FunctionColumn) e).getName() : null;
        return e instanceof ColumnExpression || e instanceof ListExpression || name != null && (SqlHelper.isAggregateFunction(name) ? grouped
            : connection != null && !ExpressionConverter.hasFunction(connection, name) && !"NEGATE".equalsIgnoreCase(name));
      }

      public Expression apply(Expression e, Expression parent)
      {
        // rewriteExpression does not go into a list (of IN): its items are collected one by one.
        if (e instanceof ListExpression)
          for (Expression item : ((ListExpression) e).getItems())
            collect(item, columns);
        else
          columns.add((ColumnReferenceItem) e);
        return e;
      }
    });
  }

  @Override
  protected boolean isRewritable(RewriteContext rc, FunctionColumn column)
  {
    return !SqlHelper.isAggregateFunction(column.getName());
  }

  @Override
  protected String[] getReservedNames()
  {
    return SqlParser.RESERVED.toArray(new String[0]);
  }
}
