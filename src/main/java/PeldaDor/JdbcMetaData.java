package PeldaDor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * java.sql.DatabaseMetaData of a connection: the catalog calls go to the connection's session.
 */
class JdbcMetaData extends JdbcObject
{
  private final JdbcConnection connection;

  JdbcMetaData(JdbcConnection connection)
  {
    this.connection = connection;
  }

  @Override
  protected Object call(String method, Object[] a) throws Exception
  {
    Session session = connection.context.getSession();
    List<Object[]> rows = new ArrayList<Object[]>();
    switch (method)
    {
      case "getConnection": return connection.self;
      case "getURL": return connection.url;
      case "getUserName": return connection.context.getProperty("User");
      case "getDatabaseProductName": return "PeldaDor";
      case "getDatabaseProductVersion": case "getDriverVersion": return "1.0";
      case "getDriverName": return JdbcDriver.class.getName();
      case "getDriverMajorVersion": case "getDatabaseMajorVersion": case "getJDBCMajorVersion": return 1;
      case "getDriverMinorVersion": case "getDatabaseMinorVersion": case "getJDBCMinorVersion": return 0;
      case "getIdentifierQuoteString": return "\"";
      case "getCatalogSeparator": return ".";
      case "getSQLKeywords": case "getExtraNameCharacters": case "getNumericFunctions": case "getStringFunctions":
      case "getSystemFunctions": case "getTimeDateFunctions": return "";
      case "storesLowerCaseIdentifiers": case "storesUpperCaseIdentifiers": return false;
      case "supportsTransactionIsolationLevel": return (Integer)a[0] == Connection.TRANSACTION_READ_COMMITTED;
      case "isReadOnly": return connection.context.getBooleanProperty("ReadOnly", false);
      case "supportsTransactions": return true;
      case "getDefaultTransactionIsolation": return Connection.TRANSACTION_READ_COMMITTED;
      case "getTables":
        for (TableInfo t : session.getTables((String)a[0], (String)a[1], (String)a[2], (String[])a[3]))
          rows.add(new Object[] {t.getCatalog(), t.getSchema(), t.getName(), t.getType(), t.getRemark()});
        return result(rows, "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS");
      case "getColumns":
        for (ColumnMeta2 c : session.getColumns((String)a[0], (String)a[1], (String)a[2], (String)a[3]))
          rows.add(new Object[] {c.getCatalogName(), c.getSchemaName(), c.getTableName(), c.getColumnName(), c.getType(),
              c.getTypeName(), c.getPrecision(), null, c.getScale(), 10, c.getNullability(), null, null, null, null, null,
              c.getOrdinal(), c.isNullable() ? "YES" : "NO"});
        return result(rows, "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME",
            "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF",
            "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE");
      case "getPrimaryKeys":
        for (PrimaryKeyInfo k : session.getPrimaryKeys((String)a[0], (String)a[1], (String)a[2]))
          rows.add(new Object[] {k.getCatalog(), k.getSchema(), k.getTable(), k.getColumn(), k.getKeySeq(), null});
        return result(rows, "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ", "PK_NAME");
    }
    throw unsupported(method);
  }

  /**
   * A result set of the rows under the given column names; a column's type is that of its
   * first non-null value.
   */
  private ResultSet result(List<Object[]> rows, String... names)
  {
    ColumnMeta2[] columns = new ColumnMeta2[names.length];
    for (int i = 0; i < names.length; i++)
    {
      int type = Types.VARCHAR;
      for (Object[] row : rows)
      {
        if (row[i] != null)
        {
          type = row[i] instanceof Integer ? Types.INTEGER : Types.VARCHAR;
          break;
        }
      }
      columns[i] = new ColumnMeta2(names[i], type);
    }
    return new JdbcResultSet(null, new SharedReader(columns, rows)).wrap(ResultSet.class);
  }
}
