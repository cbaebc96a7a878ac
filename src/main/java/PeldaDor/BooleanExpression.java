package PeldaDor;

/**
 * Condition with a constant value, TRUE or FALSE.
 */
public class BooleanExpression extends Condition
{
  private final boolean value;

  public BooleanExpression(boolean value)
  {
    this.value = value;
  }

  @Override
  public SqlValue getValue()
  {
    return new SqlValue(java.sql.Types.BOOLEAN, Boolean.valueOf(this.value));
  }
}
