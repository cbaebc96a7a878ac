package PeldaDor;

/**
 * The subquery of "operand IN (SELECT ...)", as the right side of the IN comparison.
 */
public class InSubQueryExpression extends Condition
{
  private final Expression operand;
  private final SelectStatement subQuery;

  public InSubQueryExpression(Expression operand, SelectStatement subQuery)
  {
    this.operand = operand;
    this.subQuery = subQuery;
  }

  /**
   * The expression that is tested IN the subquery.
   */
  public Expression getOperand()
  {
    return this.operand;
  }

  public SelectStatement getSubQuery()
  {
    return this.subQuery;
  }
}
