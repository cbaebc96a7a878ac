package PeldaDor;

import java.util.ArrayList;
import java.util.List;

/**
 * A root of the plan of one SELECT block that the engine evaluates: a select item, one ANDed part
 * of WHERE, the ON condition of a join that the engine makes, or an ORDER BY item. Its children
 * are the columns it reads. A WHERE part that went to the source with a table's read is pushed,
 * and the engine does not evaluate it again.
 */
public class PlanItem implements PlanNode
{
  private final Expression expression;
  private final int position;
  private final boolean hidden;
  private final List<PlanElement> columns = new ArrayList<PlanElement>();
  private boolean pushed;

  /**
   * hidden for all but the select items, which are at their position in the select list.
   */
  public PlanItem(Expression expression, int position, boolean hidden)
  {
    this.expression = expression;
    this.position = position;
    this.hidden = hidden;
  }

  public Expression getExpression()
  {
    return expression;
  }

  public void addColumn(PlanColumn column)
  {
    columns.add(column);
  }

  public boolean isPushed()
  {
    return pushed;
  }

  public void setPushed(boolean pushed)
  {
    this.pushed = pushed;
  }

  /**
   * Whether every column the item reads is of one of the tables.
   */
  public boolean readsOnly(List<TableReference> tables)
  {
    for (PlanElement column : columns)
      if (!tables.contains(((PlanColumn)column).getTableRef())) return false;
    return true;
  }

  public List<PlanElement> getChildren()
  {
    return columns;
  }

  public PlanNode getParent()
  {
    return null;
  }

  public String getQualifier()
  {
    return null;
  }

  public String getName()
  {
    return expression instanceof ColumnReferenceItem ? ((ColumnReferenceItem)expression).getName() : null;
  }

  public int getPosition()
  {
    return position;
  }

  public void reset()
  {
    pushed = false;
  }

  public boolean isHidden()
  {
    return hidden;
  }
}
