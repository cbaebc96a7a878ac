package PeldaDor;

/**
 * Runs a visitor over the derived tables of a select's FROM chain, each in its own scope, before
 * the select itself is visited, so nested queries are handled first.
 */
public class ScopeValidator
{
  private final BaseVisitor owner;
  private final IndexCatalog catalog;
  private final RewriteContext context;

  public ScopeValidator(BaseVisitor owner, BaseVisitor delegate, IndexCatalog catalog, RewriteContext context)
  {
    this.owner = owner;
    this.catalog = catalog;
    this.context = context;
  }

  public void validate(Statement statement) throws Exception
  {
    if (!(statement instanceof SelectStatement))
      return;
    for (TableReference table = ((SelectStatement) statement).getTable(); table != null; table = table.getJoin() == null ? null : table.getJoin().getTable()) {
      if (table.getSubquery() != null)
        this.owner.visit(table.getSubquery(), this.catalog, RewriteContext.derive(this.context, table.getSubquery()));
    }
  }
}
