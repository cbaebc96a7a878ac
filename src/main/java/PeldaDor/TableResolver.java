package PeldaDor;

/**
 * Lists the tables of a select.
 */
public final class TableResolver
{
  private TableResolver()
  {
  }

  /**
   * One table reference per FROM table and per table joined to it, in order, built by the factory.
   * A nested join is listed as one table.
   */
  public static ItemList<TableReference> expandAll(ScopeContext scope, TableNodeFactory factory)
  {
    ItemList<TableReference> result = new ItemList<TableReference>();
    for (TableReference table : scope.getTables()) {
      boolean joined = false;
      for (TableReference node = table; node != null; node = node.getJoin() == null ? null : node.getJoin().getTable()) {
        // A PIVOT or UNPIVOT is a pivot, also of a derived table.
        NodeType kind = node.getPivot() != null ? NodeType.Pivot : node.getSubquery() != null ? NodeType.NestedQuery
            : node.getNestedJoin() != null ? NodeType.NestedJoin : node.getTableFunction() != null ? NodeType.TVF : joined ? NodeType.JoinPart : NodeType.SimpleTable;
        if (!factory.skipNode(node, kind) && factory.accepts(node, kind))
          result.add(factory.build(node, kind));
        joined = true;
      }
    }
    return result;
  }
}
