package PeldaDor;

/**
 * A literal value, or a parameter such as "@p0" whose value is bound when the statement runs.
 */
public class BoundValue extends Expression
{
  private final String parameterName;
  private final NullValue value;

  public BoundValue(NullValue value)
  {
    this.parameterName = null;
    this.value = value;
  }

  public BoundValue(String parameterName)
  {
    this.parameterName = parameterName;
    this.value = NullValue.getNull();
  }

  public boolean isParameter()
  {
    return this.parameterName != null;
  }

  public String getParameterName()
  {
    return this.parameterName;
  }

  /**
   * The same parameter under another name.
   */
  public BoundValue withName(String parameterName)
  {
    return new BoundValue(parameterName);
  }

  @Override
  public NullValue getValue()
  {
    return this.value;
  }
}
