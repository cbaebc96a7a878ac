package PeldaDor;

/**
 * A select made from another one, with the same clauses, as a step of a rewrite: nested tells
 * that it runs as the inner query of another, and the mode how far the engine evaluates it. The
 * output columns are the ones the rewrite added.
 */
public class RewrittenSelect extends ScopeContext
{
  public enum Mode
  {
    None, Full, Immediate
  }

  private final ItemList<ColumnReferenceItem> outputColumns = new ItemList<ColumnReferenceItem>();

  public RewrittenSelect(ScopeContext base, boolean nested, Mode mode)
  {
    super(base.getColumns(), base.getWhere(), base.getHaving(), base.getGroupBy(), base.getOrderBy(), base.getDistinctOn(),
        base.getTables(), base.getWindowList(), base.isDistinct(), base.getLimit(), base.getOffset(), base.getHints(), base.getSettings());
    setTrailer(base.getTrailer());
  }

  public ItemList<ColumnReferenceItem> getOutputColumns()
  {
    return this.outputColumns;
  }
}
