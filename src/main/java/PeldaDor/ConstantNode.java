package PeldaDor;

/**
 * A constant value with its java.sql.Types code; precision and scale describe it to the caller.
 */
public class ConstantNode extends ValueExpression
{
  private final SqlValue value;

  public ConstantNode(Object value, int type, int precision, int scale)
  {
    this.value = new SqlValue(type, value);
  }

  @Override
  public SqlValue getValue()
  {
    return this.value;
  }
}
