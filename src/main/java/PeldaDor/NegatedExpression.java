/*
 * Wraps one operand expression as a condition that stands for its negation.
 */
package PeldaDor;

/**
 * NOT of a condition.
 */
public class NegatedExpression extends Condition
{
  private final Expression operand;

  public NegatedExpression(Expression operand)
  {
    this.operand = operand;
  }

  public Expression getOperand()
  {
    return this.operand;
  }
}
