package PeldaDor;

/**
 * A literal value, or a parameter such as "@p0" or "?" whose value is bound when the statement
 * runs. A literal of type OTHER written as a name (such as "@@version") is an identifier.
 */
public class BoundValue extends Expression
{
  private final String parameterName;
  private final SqlValue value;

  public BoundValue(SqlValue value)
  {
    this(null, value);
  }

  public BoundValue(String parameterName)
  {
    this(parameterName, SqlValue.getNull());
  }

  /**
   * A parameter with the value it has so far (null when none).
   */
  public BoundValue(String parameterName, SqlValue value)
  {
    this.parameterName = parameterName;
    this.value = value == null ? SqlValue.getNull() : value;
  }

  public BoundValue(DataType type, String text)
  {
    this(new SqlValue(type, text));
  }

  @Override
  public boolean isLiteral()
  {
    return !isParameter();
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
   * A name written as a value, such as "@@version".
   */
  public boolean isIdentifier()
  {
    return !isParameter() && this.value.getType() == java.sql.Types.OTHER;
  }

  /**
   * The parameter's name, or the literal's text.
   */
  public String getText()
  {
    return isParameter() ? this.parameterName : this.value.toText(null);
  }

  /**
   * The same parameter under another name.
   */
  public BoundValue withName(String parameterName)
  {
    return new BoundValue(parameterName, this.value);
  }

  @Override
  public SqlValue getValue()
  {
    return this.value;
  }
}
