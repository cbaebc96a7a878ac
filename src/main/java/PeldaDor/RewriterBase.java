package PeldaDor;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the rules that rewrite a query into a new select, or give null when they do not apply.
 */
public abstract class RewriterBase
{
  private static final AtomicInteger names = new AtomicInteger();

  protected final RewriteContext context;

  protected RewriterBase(RewriteContext context)
  {
    this.context = context;
  }

  protected abstract SelectStatement rewrite(RewriteContext context, RewriteState state) throws Exception;

  /**
   * Whether the engine runs the rule on the statements it plans.
   */
  public boolean isEnabled()
  {
    return true;
  }

  /**
   * Runs the rule: the rewritten select, or null when it does not apply. A rule that is not
   * enabled runs only when force is set.
   */
  protected SelectStatement execute(RewriteState state, RewriteContext context, boolean force) throws Exception
  {
    return force || isEnabled() ? rewrite(context, state) : null;
  }

  /**
   * A name that no other call gives: the prefix followed by a number.
   */
  protected static String generateName(String prefix)
  {
    return prefix + names.incrementAndGet();
  }

  /**
   * SELECT columns FROM (inner) alias [WHERE where].
   */
  protected ScopeContext wrapInOuterQuery(ScopeContext inner, String alias, Condition where, ItemList<ColumnReferenceItem> columns)
  {
    ScopeContext outer = new ScopeContext(inner.getContext());
    outer.setColumns(columns);
    outer.setTable(TableReference.builder(alias).withSubquery(inner).withAlias(alias).build());
    outer.setWhere(where);
    return outer;
  }
}
