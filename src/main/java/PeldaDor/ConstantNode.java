package PeldaDor;

/**
 * A constant value with its java.sql.Types code; precision and scale describe it to the caller.
 */
public class ConstantNode extends ValueExpression
{
  private final NullValue value;

  public ConstantNode(Object value, int type, int precision, int scale)
  {
    this.value = new NullValue(type, value);
  }

  @Override
  public NullValue getValue()
  {
    return this.value;
  }
}
