package PeldaDor;

/**
 * Condition that holds when a query gives rows: "EXISTS (SELECT ...)".
 */
public class ExistsExpression extends Condition
{
  private final SelectStatement expression;

  public ExistsExpression(SelectStatement expression)
  {
    this.expression = expression;
  }

  public SelectStatement getExpression()
  {
    return this.expression;
  }
}
