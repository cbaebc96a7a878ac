package PeldaDor;

/**
 * Select item made of two expressions and a flag that tells how they are compared.
 */
public class ComparedColumnItem extends ColumnReferenceItem
{
  private final Expression left;
  private final Expression right;
  private final int flag;

  public ComparedColumnItem(String name, Expression left, Expression right, int flag)
  {
    super(name, null, false);
    this.left = left;
    this.right = right;
    this.flag = flag;
  }

  public Expression getLeft()
  {
    return this.left;
  }

  public Expression getRight()
  {
    return this.right;
  }

  public int getFlag()
  {
    return this.flag;
  }
}
