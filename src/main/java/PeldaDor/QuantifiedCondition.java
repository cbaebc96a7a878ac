package PeldaDor;

/**
 * Comparison of an expression with the rows of a subquery, as in "x = ANY (SELECT ...)" or
 * "x IN (SELECT ...)": the settings hold the quantifier.
 */
public class QuantifiedCondition extends Condition
{
  private final Expression left;
  private final SelectStatement expression;
  private final ComparisonOperator operator;
  private final String settings;

  public QuantifiedCondition(Expression left, SelectStatement expression, ComparisonOperator operator, String settings)
  {
    this.left = left;
    this.expression = expression;
    this.operator = operator;
    this.settings = settings;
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

  public String getSettings()
  {
    return this.settings;
  }
}
