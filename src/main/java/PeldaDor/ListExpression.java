package PeldaDor;

/**
 * Parenthesized list of expressions, as in "x IN (1, 2, 3)".
 */
public class ListExpression extends Expression
{
  private final Expression[] items;

  public ListExpression(Expression[] items)
  {
    this.items = items;
  }

  public Expression[] getItems()
  {
    return this.items;
  }
}
