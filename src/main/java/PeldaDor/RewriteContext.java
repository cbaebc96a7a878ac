package PeldaDor;

import java.util.Hashtable;

/**
 * Scope of a query being rewritten: the statement, whose select items are the columns visible in
 * it, inside the scope of the enclosing query.
 */
public class RewriteContext
{
  private final RewriteContext parent;
  private final SelectStatement statement;
  private final RewriteOptions options;
  private final Hashtable<ClauseType, ItemList<Object>> nodes = new Hashtable<ClauseType, ItemList<Object>>();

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
   * The items of a clause of the statement: the nodes registered for it; without any, COLUMNS
   * gives the select list and other clauses an empty list.
   */
  public ItemList<?> getItems(ClauseType clause)
  {
    if (this.nodes.containsKey(clause))
      return this.nodes.get(clause);
    return clause == ClauseType.COLUMNS ? getColumns() : new ItemList<Object>();
  }

  /**
   * Registers a node of a clause: for COLUMNS an item of the select list, for the other clauses a
   * node that the source does not run.
   */
  public void addNode(Object node, ClauseType clause)
  {
    if (!this.nodes.containsKey(clause))
      this.nodes.put(clause, new ItemList<Object>());
    this.nodes.get(clause).add(node);
  }

  public ItemList<ColumnReferenceItem> getColumns()
  {
    return this.statement == null ? null : this.statement.getColumns();
  }
}
