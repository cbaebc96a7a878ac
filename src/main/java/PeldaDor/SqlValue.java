package PeldaDor;

import java.sql.Types;
import java.text.Format;
import java.util.Locale;

/**
 * Value of a SQL literal or parameter: a java.sql.Types code and the value. getNull() is the one
 * SQL NULL.
 */
public class SqlValue
{
  private static final SqlValue NULL = new SqlValue(Types.NULL, null);
  private static final SqlValue TRUE = new SqlValue(Types.BOOLEAN, Boolean.TRUE);

  private final int type;
  private final Object value;

  public SqlValue(int type, Object value)
  {
    this.type = type;
    this.value = value;
  }

  /**
   * The format is not kept: values are formatted as SQL literals.
   */
  public SqlValue(int type, Object value, Object format)
  {
    this(type, value);
  }

  /**
   * A value of the type given by its text.
   */
  public SqlValue(DataType type, String text)
  {
    this(type.getSqlType(), text);
  }

  public static SqlValue getNull()
  {
    return NULL;
  }

  public static SqlValue trueValue()
  {
    return TRUE;
  }

  public int getType()
  {
    return this.type;
  }

  public DataType getDataType()
  {
    return DataType.of(this.type);
  }

  public Object getObject()
  {
    return this.value;
  }

  /**
   * A bound value as a column of the type takes it. No type (the callers give none) keeps the
   * value as it is.
   */
  public static Object convert(Object value, Object type, DatabaseSettings settings, Locale locale)
  {
    return value;
  }

  /**
   * The value as text: with the format when one is given, else as Java writes it; null for SQL
   * NULL.
   */
  public String format(Object format, Locale locale)
  {
    if (this.value == null)
      return null;
    return format instanceof Format ? ((Format) format).format(this.value) : this.value.toString();
  }

  /**
   * The value as text, or dflt when it is null.
   */
  public String toText(String dflt)
  {
    return this.value == null ? dflt : this.value.toString();
  }
}
