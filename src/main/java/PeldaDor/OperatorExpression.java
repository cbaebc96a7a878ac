package PeldaDor;

/**
 * Comparison of two expressions, "left op [quantifier] right [ESCAPE escape]".
 */
public class OperatorExpression extends ConditionExpression
{
  private final Expression left;
  private final ComparisonOperator operator;
  private final String quantifier;
  private final Expression right;
  private final Expression escape;

  public OperatorExpression(Expression left, ComparisonOperator operator, Expression right)
  {
    this(left, operator, null, right, null);
  }

  public OperatorExpression(Expression left, ComparisonOperator operator, String quantifier, Expression right)
  {
    this(left, operator, quantifier, right, null);
  }

  public OperatorExpression(Expression left, ComparisonOperator operator, String quantifier, Expression right, Expression escape)
  {
    this.left = left;
    this.operator = operator;
    this.quantifier = quantifier;
    this.right = right;
    this.escape = escape;
  }

  public Expression getLeft()
  {
    return this.left;
  }

  public ComparisonOperator getOperator()
  {
    return this.operator;
  }

  public String getQuantifier()
  {
    return this.quantifier;
  }

  public Expression getRight()
  {
    return this.right;
  }

  public Expression getEscape()
  {
    return this.escape;
  }
}
