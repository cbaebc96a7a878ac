package PeldaDor;

/**
 * A literal value or parameter as an item of a select or argument list, with its alias.
 */
public class LiteralExpression extends ColumnReferenceItem
{
  private final BoundValue value;

  public LiteralExpression(SqlValue value)
  {
    this(null, new BoundValue(value));
  }

  public LiteralExpression(String alias, BoundValue value)
  {
    super(null, alias, alias != null);
    this.value = value;
  }

  /**
   * The BoundValue the item stands for.
   */
  @Override
  public Expression getExpression()
  {
    return this.value;
  }

  @Override
  public SqlValue getValue()
  {
    return this.value.getValue();
  }

  @Override
  public boolean isColumn()
  {
    return false;
  }
}
