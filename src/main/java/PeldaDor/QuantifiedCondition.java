package PeldaDor;

/**
 * Comparison of an expression with the rows of a subquery, as in "x = ANY (SELECT ...)" or
 * "x IN (SELECT ...)", with the quantifier (ANY, ALL or SOME) as written.
 */
public class QuantifiedCondition extends Condition
{
  private final Expression left;
  private final SelectStatement expression;
  private final ComparisonOperator operator;
  private final String quantifier;

  public QuantifiedCondition(Expression left, SelectStatement expression, ComparisonOperator operator, String quantifier)
  {
    this.left = left;
    this.expression = expression;
    this.operator = operator;
    this.quantifier = quantifier;
  }

  public Expression getLeft()
  {
    return this.left;
  }

  public SelectStatement getExpression()
  {
    return this.expression;
  }

  public ComparisonOperator getOperator()
  {
    return this.operator;
  }

  public String getQuantifier()
  {
    return this.quantifier;
  }
}
