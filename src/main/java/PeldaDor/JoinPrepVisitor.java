package PeldaDor;

/**
 * Runs a visitor over the derived tables of a select's FROM chain before the select itself is
 * rewritten, so nested queries are handled first.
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
    for (QualifiedName2 table = scope.getTable(); table != null; table = table.getJoin() == null ? null : table.getJoin().getTable()) {
      if (table.getSubquery() != null)
        this.owner.rewrite(table.getSubquery(), this.options, this.state);
    }
  }
}
