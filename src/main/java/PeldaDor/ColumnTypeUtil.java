package PeldaDor;

import java.sql.JDBCType;
import java.sql.Types;

/**
 * Text of SQL data types.
 */
final class ColumnTypeUtil
{
  /**
   * The lower-case name of the JDBC type, with its length for character and binary types and its
   * precision and scale for DECIMAL and NUMERIC when withSize is set: "varchar(10)".
   */
  public static String formatDataType(int sqlType, int length, int precision, int scale, boolean withSize)
  {
    String name;
    try {
      name = JDBCType.valueOf(sqlType).getName().toLowerCase();
    } catch (IllegalArgumentException e) {
      name = String.valueOf(sqlType);
    }
    if (!withSize)
      return name;
    switch (sqlType) {
      case Types.CHAR: case Types.VARCHAR: case Types.NCHAR: case Types.NVARCHAR:
      case Types.BINARY: case Types.VARBINARY:
        return name + "(" + length + ")";
      case Types.DECIMAL: case Types.NUMERIC:
        return name + "(" + precision + "," + scale + ")";
      default:
        return name;
    }
  }
}
