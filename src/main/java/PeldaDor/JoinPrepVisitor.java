package PeldaDor;

/**
 * Readies a select's FROM for a visitor that rewrites its join chain: the comma-separated items
 * after the first become inner joins at the end of the first item's chain, and the visitor runs
 * over the derived tables of the chain first, so nested queries are handled first.
 */
public class JoinPrepVisitor
{
  private final BaseVisitor owner;
  private final RewriteOptions options;
  private final RewriteState state;

  public JoinPrepVisitor(BaseVisitor owner, BaseVisitor delegate, RewriteOptions options, RewriteState state)
  {
    this.owner = owner;
    this.options = options;
    this.state = state;
  }

  public void visit(ScopeContext scope) throws Exception
  {
    ItemList<TableReference> items = scope.getTables();
    for (int i = 1; i < items.size(); i++)
      scope.setTable(ExpressionUtils.appendJoin(scope.getTable(), items.get(i), JoinType.INNER, false, false, null));
    while (items.size() > 1)
      items.removeAt(1);
    for (TableReference table = scope.getTable(); table != null; table = table.getJoin() == null ? null : table.getJoin().getTable()) {
      if (table.getSubquery() != null)
        this.owner.rewrite(table.getSubquery(), this.options, this.state);
    }
  }
}
