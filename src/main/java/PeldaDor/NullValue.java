package PeldaDor;

import java.sql.Types;

/**
 * Value of a SQL literal or parameter: a java.sql.Types code and the value. getNull() is the one
 * SQL NULL.
 */
public class NullValue
{
  private static final NullValue NULL = new NullValue(Types.NULL, null);
  private static final NullValue TRUE = new NullValue(Types.BOOLEAN, Boolean.TRUE);

  private final int type;
  private final Object value;

  public NullValue(int type, Object value)
  {
    this.type = type;
    this.value = value;
  }

  public static NullValue getNull()
  {
    return NULL;
  }

  public static NullValue trueValue()
  {
    return TRUE;
  }

  public int getType()
  {
    return this.type;
  }

  public Object getObject()
  {
    return this.value;
  }

  /**
   * The value as text, or dflt when it is null.
   */
  public String toText(String dflt)
  {
    return this.value == null ? dflt : this.value.toString();
  }
}
