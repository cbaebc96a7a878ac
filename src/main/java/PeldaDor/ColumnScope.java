package PeldaDor;

import java.sql.Types;

/**
 * The select whose tables a wildcard stands for while a statement tree is walked. A nested query
 * gets a scope of its own, made with createChild.
 */
public class ColumnScope
{
  private final DriverConnectionBase context;
  private int mode;
  private SelectStatement query;
  private String scopeName;

  public ColumnScope(DriverConnectionBase context, ColumnScope parent)
  {
    this.context = context;
  }

  public void setMode(int mode)
  {
    this.mode = mode;
  }

  /**
   * A new scope inside this one, with the same mode.
   */
  public ColumnScope createChild()
  {
    ColumnScope child = new ColumnScope(this.context, this);
    child.mode = this.mode;
    return child;
  }

  /**
   * An unqualified wildcard then stands for the table of that name only.
   */
  public void enterScope(String name)
  {
    this.scopeName = name;
  }

  public void enterQuery(SelectStatement query)
  {
    this.query = query;
  }

  public void enterStatement(Statement statement)
  {
    if (statement instanceof SelectStatement)
      this.query = (SelectStatement) statement;
  }

  /**
   * Hands the collector each column of the tables the wildcard stands for: the FROM table and the
   * tables joined to it, or the one its qualifier names. A derived table gives its select items,
   * another table the columns the connection reports for it.
   */
  public void collectColumns(ColumnReferenceItem wildcard, ColumnCollector collector) throws Exception
  {
    if (this.query == null)
      return;
    EvalContext ctx = new EvalContext(this.mode);
    String qualifier = wildcard.getTable() == null ? this.scopeName
        : wildcard.getTable().getAlias() != null ? wildcard.getTable().getAlias() : wildcard.getTable().getName();
    for (TableReference table = this.query.getTable(); table != null; table = table.getJoin() == null ? null : table.getJoin().getTable()) {
      String name = table.getAlias() != null ? table.getAlias() : table.getName();
      if (qualifier != null && !StringUtil.isSameName(qualifier, name))
        continue;
      TableReference ref = TableReference.builder(name).withAlias(name).build();
      if (table.getSubquery() != null) {
        for (ColumnReferenceItem item : table.getSubquery().getColumns())
          collector.collect(ctx, ref, wildcard, new ColumnDescriptor(item.getAlias() != null ? item.getAlias() : item.getName(), Types.OTHER));
      } else {
        try {
          for (ColumnDescriptor column : this.context.getColumns(table.getCatalog(), table.getSchema(), table.getName()))
            collector.collect(ctx, ref, wildcard, column);
        } catch (FunctionException e) {
          collector.collectError(ctx, ref, wildcard, e, new boolean[1]);
        }
      }
    }
  }
}
