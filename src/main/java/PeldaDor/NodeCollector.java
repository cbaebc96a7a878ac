package PeldaDor;

/**
 * Collects copies of the table references of a FROM item and of its join chain (CROSS APPLY table
 * functions included), as its copy rule says; the rule also says which nested joins are walked into.
 */
public class NodeCollector implements Visitor
{
  private final ItemList<TableReference> nodes;
  private final CopyRule rule;

  public NodeCollector(ItemList<TableReference> nodes, CopyRule rule)
  {
    this.nodes = nodes;
    this.rule = rule;
  }

  @Override
  public void visitTable(TableReference node)
  {
    for (; node != null; node = node.getJoin() == null ? null : node.getJoin().getTable()) {
      // A PIVOT or UNPIVOT is a pivot, also of a derived table.
      NodeType type = node.getPivot() != null ? NodeType.Pivot : node.getSubquery() != null ? NodeType.NestedQuery
          : node.getNestedJoin() != null ? NodeType.NestedJoin : node.getTableFunction() != null ? NodeType.TVF : NodeType.SimpleTable;
      if (this.rule.shouldCopy(node, type))
        this.nodes.add(this.rule.copy(node, type));
      if (this.rule.shouldDescend(node, type))
        visitTable(node.getNestedJoin());
      // The table functions of its CROSS APPLY chain are table references too.
      for (CrossApplyEntry apply = node.getCrossApply(); apply != null; apply = apply.getNext())
        if (this.rule.shouldCopy(apply.getSource(), NodeType.TVF))
          this.nodes.add(this.rule.copy(apply.getSource(), NodeType.TVF));
    }
  }

  @Override
  public void visitStatement(Statement node)
  {
  }

  @Override
  public void visitColumn(ColumnReferenceItem ref)
  {
  }

  @Override
  public void visitCondition(Condition ref)
  {
  }

  @Override
  public void visitValue(ValueExpression ref)
  {
  }
}
