package PeldaDor;

/**
 * Two selects joined by UNION, EXCEPT or INTERSECT. Each side is a statement of its own.
 */
public class SetOperationStatement extends SelectStatement
{
  private SelectStatement left;
  private SetOperator operator;
  private SelectStatement right;

  public SetOperationStatement(SelectStatement left, SetOperator operator, SelectStatement right)
  {
    this.left = left;
    this.operator = operator;
    this.right = right;
  }

  public SelectStatement getLeft()
  {
    return this.left;
  }

  public SelectStatement getRight()
  {
    return this.right;
  }

  public void setRight(SelectStatement right)
  {
    this.right = right;
  }

  public SetOperator getOperator()
  {
    return this.operator;
  }

  public void setOperator(SetOperator operator)
  {
    this.operator = operator;
  }

  /**
   * Both sides are copied.
   */
  @Override
  public Object clone()
  {
    SetOperationStatement copy = new SetOperationStatement((SelectStatement) this.left.clone(), this.operator, (SelectStatement) this.right.clone());
    copy.copyFrom(this);
    return copy;
  }
}
