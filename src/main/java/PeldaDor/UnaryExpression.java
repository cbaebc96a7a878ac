package PeldaDor;

/**
 * Condition made of one operand and an operator, such as "NOT x" or "x IS NULL".
 */
public class UnaryExpression extends Condition
{
  private final Expression expression;
  private final String operator;
  private final int position;
  private final int type;

  public UnaryExpression(Expression expression)
  {
    this(expression, null, 0, 0);
  }

  public UnaryExpression(Expression expression, String operator, int position, int type)
  {
    this.expression = expression;
    this.operator = operator;
    this.position = position;
    this.type = type;
  }

  public Expression getExpression()
  {
    return this.expression;
  }

  public String getOperator()
  {
    return this.operator;
  }

  /**
   * Whether the operator stands before or after the operand.
   */
  public int getPosition()
  {
    return this.position;
  }

  public int getType()
  {
    return this.type;
  }
}
