package PeldaDor;

/**
 * Two conditions joined with AND or OR.
 */
public class RangeExpression extends ConditionExpression
{
  private final Expression left;
  private final LogicalOperator operator;
  private final Expression right;

  public RangeExpression(Expression left, LogicalOperator operator, Expression right)
  {
    this.left = left;
    this.operator = operator;
    this.right = right;
  }

  public Expression getLeft()
  {
    return this.left;
  }

  public LogicalOperator getOperator()
  {
    return this.operator;
  }

  public Expression getRight()
  {
    return this.right;
  }
}
