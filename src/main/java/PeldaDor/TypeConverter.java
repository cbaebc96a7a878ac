package PeldaDor;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * Converts values to the Java class of a JDBC type. Text is parsed; null stays null.
 */
public class TypeConverter
{
  /**
   * The number of rows sent to the source at a time: the BatchSize property, else dflt.
   */
  public static int getBatchSize(DriverConnectionBase connection, int dflt)
  {
    return StringUtil.parseInt(connection.getProperty("BatchSize"), dflt);
  }

  /**
   * The JDBC type values loaded into a temp table are kept as; the connection has no setting
   * that changes the given one.
   */
  public static int getMode(DriverConnectionBase connection, int dflt)
  {
    return dflt;
  }

  /**
   * A value as a row staged for a batch holds it: its text, whatever the batch's mode; null stays
   * null.
   */
  public static Object toLiteral(Object value, int mode)
  {
    return value == null ? null : value.toString();
  }

  public static Object convert(Object value, int sqlType) throws Exception
  {
    if (value == null) return null;
    switch (sqlType)
    {
      case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR: case Types.NVARCHAR: case Types.CLOB:
        return value instanceof byte[] ? java.util.HexFormat.of().formatHex((byte[])value)
            : value instanceof Object[] ? java.util.Arrays.toString((Object[])value) : value.toString();
      case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER:
        Number n = value instanceof Number ? (Number)value : Integer.valueOf(value.toString().trim());
        // A number out of the type's range has no value in it, as such text has none.
        long whole = (long)n.doubleValue();
        if (whole != (sqlType == Types.SMALLINT ? (short)whole : (int)whole))
          throw ErrorFactory.create(ErrorCategory.STMT, "The value {0} is out of the range of {1}.", value, java.sql.JDBCType.valueOf(sqlType).getName());
        return n.intValue();
      case Types.BIGINT:
        return value instanceof Number ? ((Number)value).longValue() : Long.valueOf(value.toString().trim());
      case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
        return value instanceof Number ? ((Number)value).doubleValue() : Double.valueOf(value.toString().trim());
      case Types.DECIMAL: case Types.NUMERIC:
        return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
      case Types.BIT: case Types.BOOLEAN:
        return value instanceof Boolean ? value : value instanceof Number ? ((Number)value).intValue() != 0 : Boolean.valueOf(value.toString().trim());
      case Types.TIMESTAMP:
        // A timestamp keeps its nanoseconds.
        return value instanceof java.sql.Timestamp ? value : value instanceof java.util.Date ? new java.sql.Timestamp(((java.util.Date)value).getTime()) : java.sql.Timestamp.valueOf(value.toString().trim());
      case Types.DATE:
        return value instanceof java.util.Date ? new java.sql.Date(((java.util.Date)value).getTime()) : java.sql.Date.valueOf(value.toString().trim());
      case Types.TIME:
        return value instanceof java.util.Date ? new java.sql.Time(((java.util.Date)value).getTime()) : java.sql.Time.valueOf(value.toString().trim());
      default:
        return value;
    }
  }
}
