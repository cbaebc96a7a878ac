package PeldaDor;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

/**
 * java.sql.ResultSet over a result of the engine, read forward only.
 */
class JdbcResultSet extends JdbcObject
{
  private final Object statement;
  private final ExecResult result;
  private boolean wasNull;
  private boolean closed;
  private int row;
  /** The JDBC types whose values are of the classes that getObject(column, class) may ask, or are made into them (java.time). */
  private static final java.util.Map<Class<?>, Integer> TYPES = new java.util.HashMap<Class<?>, Integer>(java.util.Map.of(String.class,
      Types.VARCHAR, Integer.class, Types.INTEGER, Long.class, Types.BIGINT, Double.class, Types.DOUBLE, BigDecimal.class, Types.DECIMAL,
      Boolean.class, Types.BOOLEAN, java.sql.Date.class, Types.DATE, java.sql.Time.class, Types.TIME, java.sql.Timestamp.class, Types.TIMESTAMP,
      byte[].class, Types.VARBINARY));
  static
  {
    TYPES.putAll(java.util.Map.of(LocalDateTime.class, Types.TIMESTAMP, LocalDate.class, Types.DATE, LocalTime.class, Types.TIME));
  }

  JdbcResultSet(Object statement, ExecResult result)
  {
    this.statement = statement;
    this.result = result;
  }

  @Override
  protected Object call(String method, Object[] a) throws Exception
  {
    if (closed && !method.equals("isClosed") && !method.equals("close"))
      throw new java.sql.SQLException("The result set is closed.");
    switch (method)
    {
      case "next":
        // Past the last row there is no current row, whose number is 0.
        row = result.next() ? row + 1 : 0;
        return row > 0;
      case "close":
        if (!closed) result.close();
        closed = true;
        return null;
      case "isClosed": return closed;
      case "wasNull": return wasNull;
      case "getRow": return row;
      case "getMetaData": return new JdbcResultSetMetaData(result.getColumns()).wrap(ResultSetMetaData.class);
      case "findColumn": return findColumn((String)a[0]);
      case "getStatement": return statement;
      case "getType": return ResultSet.TYPE_FORWARD_ONLY;
      case "getConcurrency": return ResultSet.CONCUR_READ_ONLY;
      case "getHoldability": return ResultSet.CLOSE_CURSORS_AT_COMMIT;
      case "getFetchDirection": return ResultSet.FETCH_FORWARD;
      case "getFetchSize": return 0;
      case "setFetchSize": return null;
      case "rowUpdated": case "rowInserted": case "rowDeleted": return false;
      case "getObject":
        // getObject(column, class) reads the value as the JDBC type whose values are of that class.
        Class<?> type = a.length > 1 && a[1] instanceof Class ? (Class<?>)a[1] : Object.class;
        return value(a[0], TYPES.getOrDefault(type, Types.OTHER), null, type);
      case "getString": return value(a[0], Types.VARCHAR, null);
      case "getBytes": return value(a[0], Types.VARBINARY, null, byte[].class);
      case "getInt": return value(a[0], Types.INTEGER, 0);
      case "getLong": return value(a[0], Types.BIGINT, 0L);
      case "getShort": return ((Integer)value(a[0], Types.SMALLINT, 0)).shortValue();
      case "getDouble": return value(a[0], Types.DOUBLE, 0d);
      case "getFloat": return ((Double)value(a[0], Types.DOUBLE, 0d)).floatValue();
      case "getBigDecimal":
        // getBigDecimal(column, scale) rounds the value to the scale, half up.
        BigDecimal d = (BigDecimal)value(a[0], Types.DECIMAL, null);
        return d == null || a.length < 2 ? d : d.setScale((Integer)a[1], java.math.RoundingMode.HALF_UP);
      case "getBoolean": return value(a[0], Types.BOOLEAN, false);
      case "getDate": return value(a[0], Types.DATE, null);
      case "getTime": return value(a[0], Types.TIME, null);
      case "getTimestamp": return value(a[0], Types.TIMESTAMP, null);
    }
    throw unsupported(method);
  }

  private Object value(Object column, int sqlType, Object whenNull) throws Exception
  {
    return value(column, sqlType, whenNull, Object.class);
  }

  /**
   * The value of a column given by 1-based index or by label, as the JDBC type asks, of the class
   * asked; one that has no such value is refused.
   */
  private Object value(Object column, int sqlType, Object whenNull, Class<?> type) throws Exception
  {
    int index = column instanceof Integer ? (Integer)column : findColumn((String)column);
    if (index < 1 || index > result.getColumnCount())
      throw new java.sql.SQLException("Column index " + index + " is out of range.");
    Object v = result.getObject(index - 1);
    wasNull = v == null;
    if (v == null) return whenNull;
    try
    {
      Object c = sqlType == Types.OTHER ? v : TypeConverter.convert(v, sqlType);
      // A java.time class is made from the value of its java.sql class, as JDBC 4.2 reads it.
      return type.cast(type == LocalDateTime.class ? ((java.sql.Timestamp)c).toLocalDateTime() : type == LocalDate.class
          ? ((java.sql.Date)c).toLocalDate() : type == LocalTime.class ? ((java.sql.Time)c).toLocalTime() : c);
    }
    catch (RuntimeException ex)
    {
      throw ErrorFactory.create(ErrorCategory.STMT, "The value {0} cannot be converted to {1}.", TypeConverter.convert(v, Types.VARCHAR),
          sqlType == Types.OTHER ? type.getSimpleName() : java.sql.JDBCType.valueOf(sqlType).getName());
    }
  }

  private int findColumn(String label) throws Exception
  {
    ColumnDescriptor[] columns = result.getColumns();
    for (int i = 0; i < columns.length; i++)
      if (label.equalsIgnoreCase(columns[i].getLabel()) || label.equalsIgnoreCase(columns[i].getName())) return i + 1;
    throw new java.sql.SQLException("The column " + label + " is not in the result.");
  }
}
