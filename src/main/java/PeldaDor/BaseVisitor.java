package PeldaDor;

import java.util.List;

/**
 * Base of the visitors that normalize a statement one after another: each has the visitor it hands
 * on to and the list that collects the errors of the run. The hooks do nothing by default.
 */
public abstract class BaseVisitor implements VisitorContract
{
  protected final BaseVisitor delegate;
  protected final List<Exception> errors;

  protected BaseVisitor(BaseVisitor delegate, List<Exception> errors)
  {
    this.delegate = delegate;
    this.errors = errors;
  }

  public void visit(Statement statement, IndexCatalog catalog, RewriteContext context) throws Exception
  {
  }

  public void rewrite(Statement statement, RewriteOptions options, RewriteState state) throws Exception
  {
  }
}
