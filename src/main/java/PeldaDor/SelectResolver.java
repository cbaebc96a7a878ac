package PeldaDor;

/**
 * The nested select rule of the engine: a function of the select list that is registered for the
 * engine reads its input columns, and the aggregates of its arguments, through an inner query that
 * the source runs. Aggregates stay in the inner query, and aliases that are reserved words are
 * dropped from it.
 */
public class SelectResolver extends NestedSelectRewriter
{
  public SelectResolver(RewriteContext rc, String alias)
  {
    super(rc, alias);
  }

  @Override
  protected ItemList<ColumnReferenceItem> expandColumns(RewriteContext rc, QualifiedName2 table, FunctionColumn column)
  {
    ItemList<ColumnReferenceItem> columns = new ItemList<ColumnReferenceItem>();
    ListItemResolver.collectColumns(column, null, columns, rc, true);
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
