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
  private final ConnectionContext2 connection;

  public SelectResolver(RewriteContext rc, String alias)
  {
    this(rc, alias, null);
  }

  public SelectResolver(RewriteContext rc, String alias, ConnectionContext2 connection)
  {
    super(rc, alias);
    this.connection = connection;
  }

  /**
   * The columns and aggregates the function reads; a function among its arguments that the engine
   * cannot compute (one only the source has) is read whole, the source computing it.
   */
  @Override
  protected ItemList<ColumnReferenceItem> expandColumns(RewriteContext rc, QualifiedName2 table, FunctionColumn column)
  {
    ItemList<ColumnReferenceItem> columns = new ItemList<ColumnReferenceItem>();
    for (Object arg : column.getArguments())
    {
      boolean function = arg instanceof FunctionColumn && !SqlHelper.isAggregateFunction(((FunctionColumn) arg).getName());
      if (function && connection != null && !ExpressionConverter.hasFunction(connection, ((FunctionColumn) arg).getName()))
        columns.add((FunctionColumn) arg);
      else if (function)
        columns.addAll(expandColumns(rc, table, (FunctionColumn) arg));
      else
        ListItemResolver.collectColumns((Expression) arg, null, columns, rc, true);
    }
    return columns;
  }

  @Override
  protected boolean isRewritable(RewriteContext rc, FunctionColumn column)
  {
    return !SqlHelper.isAggregateFunction(column.getName());
  }

  @Override
  protected String[] getReservedNames()
  {
    return NameParser.RESERVED.toArray(new String[0]);
  }
}
