/*
 * Holds one ORDER BY entry: an expression plus direction, null-ordering and collation texts, all
 * fixed at construction and read through getters.
 */
package PeldaDor;

/**
 * Item of an ORDER BY: the expression, its direction, where nulls go and its collation.
 */
public class OrderByItem implements ContextNode
{
  private final Expression expression;
  private final String direction;
  private final String nullOrdering;
  private final String collation;

  /**
   * Each argument is stored as given, with no checks, so a null text stays null.
   */
  public OrderByItem(Expression expression, String direction, String nullOrdering, String collation)
  {
    this.expression = expression;
    this.direction = direction;
    this.nullOrdering = nullOrdering;
    this.collation = collation;
  }

  public Expression getExpression()
  {
    return this.expression;
  }

  public String getDirection()
  {
    return this.direction;
  }

  public String getNullOrdering()
  {
    return this.nullOrdering;
  }

  public String getCollation()
  {
    return this.collation;
  }
}
