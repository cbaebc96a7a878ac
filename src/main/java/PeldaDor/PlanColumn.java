package PeldaDor;

import java.util.List;

/**
 * A column of a table of the SELECT block that a plan item reads; the planner lists it in the
 * statement that reads its table, as [alias].[name].
 */
public class PlanColumn implements ColumnNode
{
  private final TableReference table;
  private final String name;
  private final PlanNode parent;

  public PlanColumn(TableReference table, String name, PlanNode parent)
  {
    this.table = table;
    this.name = name;
    this.parent = parent;
  }

  public TableReference getTableRef()
  {
    return table;
  }

  public String getColumnName()
  {
    return name;
  }

  public String getSourceName()
  {
    return name;
  }

  public boolean hasSourceName()
  {
    return false;
  }

  public boolean isPseudoColumn()
  {
    return false;
  }

  public boolean isServerFunction()
  {
    return false;
  }

  public boolean isComputed()
  {
    return false;
  }

  public boolean needsContext()
  {
    return false;
  }

  public void attachContext(PlanContext context)
  {
  }

  public ColumnNode copy()
  {
    return new PlanColumn(table, name, parent);
  }

  /**
   * Nothing to bind: the engine finds the column in the rows read by its table's alias and name.
   */
  public void bind(int index, ColumnDescriptor column)
  {
  }

  public StringBuilder appendTo(StringBuilder sb)
  {
    return CompositeNode.appendIdentifier(CompositeNode.appendIdentifier(sb, table.getAlias()).append('.'), name);
  }

  public List<PlanElement> getChildren()
  {
    return null;
  }

  public PlanNode getParent()
  {
    return parent;
  }

  public String getQualifier()
  {
    return table.getAlias();
  }

  public String getName()
  {
    return name;
  }

  public int getPosition()
  {
    return parent.getPosition();
  }

  public void reset()
  {
  }

  public boolean isHidden()
  {
    return parent.isHidden();
  }
}
