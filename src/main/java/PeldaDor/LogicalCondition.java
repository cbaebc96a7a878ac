/*
 * Holds AND or OR applied to two expressions as left, operator and right; clone() copies the node
 * and replaces both shared operand references with clones.
 */
package PeldaDor;

/**
 * Two conditions joined with AND or OR.
 */
public class LogicalCondition extends Condition
{
  private Expression left;
  private final LogicalOperator operator;
  private Expression right;

  public LogicalCondition(Expression left, LogicalOperator operator, Expression right)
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

  @Override
  public Object clone()
  {
    LogicalCondition copy = (LogicalCondition) super.clone();
    // Both sides must be non-null here; super.clone() copied only the references, which these two
    // lines replace.
    copy.left = (Expression) this.left.clone();
    copy.right = (Expression) this.right.clone();
    return copy;
  }
}
