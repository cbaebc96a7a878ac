package PeldaDor;

/**
 * Scope of a query being rewritten: the statement, whose select items are the columns visible in
 * it, inside the scope of the enclosing query.
 */
public class RewriteContext
{
  private final RewriteContext parent;
  private final SelectStatement statement;
  private final RewriteOptions options;

  public RewriteContext(RewriteContext parent, SelectStatement statement, RewriteOptions options)
  {
    this.parent = parent;
    this.statement = statement;
    this.options = options;
  }

  /**
   * The scope of a nested query inside the given one.
   */
  public static RewriteContext derive(RewriteContext parent, SelectStatement statement)
  {
    return new RewriteContext(parent, statement, parent == null ? null : parent.options);
  }

  public RewriteContext getParent()
  {
    return this.parent;
  }

  public SelectStatement getStatement()
  {
    return this.statement;
  }

  public RewriteOptions getOptions()
  {
    return this.options;
  }

  /**
   * The items of a clause of the statement: COLUMNS gives the select list; other clauses give
   * null.
   */
  public ItemList<?> getItems(ClauseType clause)
  {
    return clause == ClauseType.COLUMNS ? getColumns() : null;
  }

  public ItemList<ColumnReferenceItem> getColumns()
  {
    return this.statement == null ? null : this.statement.getColumns();
  }
}
