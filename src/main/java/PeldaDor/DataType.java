/*
 * Groups the many java.sql.Types codes into seven kinds of value: of maps each code to its kind,
 * and each kind keeps one representative code for when a single code is needed.
 */
package PeldaDor;

import java.sql.Types;

/**
 * Kind of a SQL value, with the java.sql.Types code that stands for it.
 */
public enum DataType
{
  NULL(Types.NULL), BOOLEAN(Types.BOOLEAN), NUMBER(Types.NUMERIC), STRING(Types.VARCHAR), DATETIME(Types.TIMESTAMP),
  BINARY(Types.VARBINARY), OTHER(Types.OTHER);

  private final int sqlType;

  DataType(int sqlType)
  {
    this.sqlType = sqlType;
  }

  public int getSqlType()
  {
    return this.sqlType;
  }

  public DataType getCategory()
  {
    return this;
  }

  /**
   * Whether a value of this kind can hold the boolean.
   */
  public boolean accepts(boolean value)
  {
    // The value is not read: only BOOLEAN accepts, for true and false alike.
    return this == BOOLEAN;
  }

  /**
   * BIT counts as BOOLEAN, every integer, floating and decimal code as NUMBER, and CLOB and NCLOB
   * as STRING; unlisted codes fall to OTHER. Example: of(Types.INTEGER) gives NUMBER, whose
   * getSqlType is NUMERIC, not INTEGER.
   */
  public static DataType of(int sqlType)
  {
    switch (sqlType) {
      case Types.NULL:
        return NULL;
      case Types.BOOLEAN:
      case Types.BIT:
        return BOOLEAN;
      case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
      case Types.REAL: case Types.FLOAT: case Types.DOUBLE: case Types.NUMERIC: case Types.DECIMAL:
        return NUMBER;
      case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR: case Types.NVARCHAR:
      case Types.LONGNVARCHAR: case Types.CLOB: case Types.NCLOB:
        return STRING;
      case Types.DATE: case Types.TIME: case Types.TIMESTAMP:
        return DATETIME;
      case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
        return BINARY;
      default:
        return OTHER;
    }
  }
}
