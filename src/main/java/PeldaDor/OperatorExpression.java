package PeldaDor;

/**
 * Comparison of two expressions, "left op [quantifier] right [ESCAPE escape]". The right side of
 * IN is an ItemList of the listed expressions.
 */
public class OperatorExpression extends Condition
{
  /** The comparison that always holds. */
  public static final OperatorExpression TRUE_CONDITION = new OperatorExpression(null, ComparisonOperator.TRUE, null);

  private Expression left;
  private final ComparisonOperator operator;
  private final String quantifier;
  private Expression right;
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

  /**
   * The name of the left side when it is a column, else null.
   */
  public String getColumnName()
  {
    return this.left instanceof ColumnExpression ? ((ColumnExpression) this.left).getName() : null;
  }

  @Override
  public Object clone()
  {
    OperatorExpression copy = (OperatorExpression) super.clone();
    copy.left = this.left == null ? null : (Expression) this.left.clone();
    copy.right = this.right == null ? null : (Expression) this.right.clone();
    return copy;
  }
}
