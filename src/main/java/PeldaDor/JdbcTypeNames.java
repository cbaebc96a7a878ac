/*
 * Turns a JDBC type code into its JDBCType name; codes JDBCType rejects give OTHER.
 */
package PeldaDor;

import java.sql.JDBCType;

/**
 * Names of JDBC type codes.
 */
public class JdbcTypeNames
{
  public String getTypeName(int sqlType)
  {
    try
    {
      return JDBCType.valueOf(sqlType).getName();
    }
    catch (IllegalArgumentException e)
    {
      return "OTHER";
    }
  }
}
