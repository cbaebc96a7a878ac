package PeldaDor;

/**
 * Arithmetic or string operation on two expressions, such as "a + b" or "a || b".
 */
public class BinaryExpression extends Expression
{
  private final String operator;
  private final Expression left;
  private final Expression right;

  public BinaryExpression(String operator, Expression left, Expression right)
  {
    this.operator = operator;
    this.left = left;
    this.right = right;
  }

  public String getOperator()
  {
    return this.operator;
  }

  public Expression getLeft()
  {
    return this.left;
  }

  public Expression getRight()
  {
    return this.right;
  }

  /**
   * Aggregate when either operand is.
   */
  @Override
  public boolean isAggregate()
  {
    return (this.left != null && this.left.isAggregate()) || (this.right != null && this.right.isAggregate());
  }
}
