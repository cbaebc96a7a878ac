/*
 * Answers DatabaseMetaData calls by method name. Product, driver and identifier calls return
 * constants or the connection's properties. Catalog calls ask the session of the connection's
 * context, turn each info object into a row in the JDBC column layout, and hand the rows to
 * result, which builds a forward-only result set. Columns the session does not supply are null in
 * every row.
 */
package PeldaDor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Types;
import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.Arrays;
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
    // The session is looked up on every call, even for the calls that return constants.
    Session session = connection.context.getSession();
    List<Object[]> rows = new ArrayList<Object[]>();
    switch (method)
    {
      // self is the proxy that was handed to the client, so the client gets back the same
      // Connection object it holds.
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
      // The levels are set on the source's connection, so they are the ones it has.
      case "supportsTransactionIsolationLevel":
        // The cast assumes the context's data source is the JdbcSession that JdbcDriver.connect
        // installs.
        return ((JdbcSession)connection.context.getDataSource()).getConnection().getMetaData().supportsTransactionIsolationLevel((Integer)a[0]);
      case "isReadOnly": return connection.context.getBooleanProperty("ReadOnly", false);
      case "supportsTransactions": return true;
      case "getDefaultTransactionIsolation": return Connection.TRANSACTION_READ_COMMITTED;
      case "getTables":
        for (TableInfo t : session.getTables((String)a[0], (String)a[1], (String)a[2], (String[])a[3]))
          rows.add(new Object[] {t.getCatalog(), t.getSchema(), t.getName(), t.getType(), t.getRemark()});
        return result(rows, "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS");
      case "getColumns":
        // Each descriptor gives one row; NUM_PREC_RADIX is always 10, and IS_NULLABLE comes from
        // isNullable, not from the NULLABLE code.
        for (ColumnDescriptor c : session.getColumns((String)a[0], (String)a[1], (String)a[2], (String)a[3]))
          rows.add(new Object[] {c.getCatalogName(), c.getSchemaName(), c.getTableName(), c.getColumnName(), c.getType(),
              c.getTypeName(), c.getPrecision(), null, c.getScale(), 10, c.getNullability(), null, c.getProperty("default"), null, null, null,
              c.getOrdinal(), c.isNullable() ? "YES" : "NO"});
        return result(rows, "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME",
            "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF",
            "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE");
      case "getPrimaryKeys":
        for (PrimaryKeyInfo k : session.getPrimaryKeys((String)a[0], (String)a[1], (String)a[2]))
          rows.add(new Object[] {k.getCatalog(), k.getSchema(), k.getTable(), k.getColumn(), k.getKeySeq(), k.getName()});
        return result(rows, "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ", "PK_NAME");
      case "getIndexInfo":
        // When the unique argument (a[3]) is true, only unique indexes are kept; NON_UNIQUE is the
        // negation of isUnique.
        for (IndexInfo i : session.getIndexes((String)a[0], (String)a[1], (String)a[2]))
          if (i.isUnique() || !(Boolean)a[3])
            rows.add(new Object[] {i.getCatalog(), i.getSchema(), i.getTable(), !i.isUnique(), null, i.getIndexName(),
                (int)DatabaseMetaData.tableIndexOther, i.getOrdinal(), i.getColumn(), null, null, null, null});
        return result(rows, "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "NON_UNIQUE", "INDEX_QUALIFIER", "INDEX_NAME", "TYPE",
            "ORDINAL_POSITION", "COLUMN_NAME", "ASC_OR_DESC", "CARDINALITY", "PAGES", "FILTER_CONDITION");
      case "getImportedKeys": case "getExportedKeys":
        // Exported keys use foreign type 0 (keys that refer to the table) and imported keys use 1
        // (keys the table holds), matching JdbcSession.getForeignKeys.
        for (ForeignKeyInfo k : session.getForeignKeys((String)a[0], (String)a[1], (String)a[2], method.equals("getExportedKeys") ? 0 : 1))
          rows.add(new Object[] {k.getParentCatalog(), k.getParentSchema(), k.getParentTable(), k.getParentColumn(), k.getForeignCatalog(),
              k.getForeignSchema(), k.getForeignTable(), k.getForeignColumn(), k.getKeySeq(), k.getUpdateRule(), k.getDeleteRule(),
              k.getName(), k.getParentKeyName(), DatabaseMetaData.importedKeyNotDeferrable});
        return result(rows, "PKTABLE_CAT", "PKTABLE_SCHEM", "PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_CAT", "FKTABLE_SCHEM",
            "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ", "UPDATE_RULE", "DELETE_RULE", "FK_NAME", "PK_NAME", "DEFERRABILITY");
      case "getProcedures":
        for (ProcedureInfo p : session.getProcedures((String)a[0], (String)a[1], (String)a[2]))
          rows.add(new Object[] {p.getCatalog(), p.getSchema(), p.getName(), null, null, null, p.getRemark(), p.getType(), p.getName()});
        return result(rows, "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "RESERVED1", "RESERVED2", "RESERVED3", "REMARKS",
            "PROCEDURE_TYPE", "SPECIFIC_NAME");
      case "getFunctions":
        for (ProcedureInfo p : session.getFunctions((String)a[0], (String)a[1], (String)a[2]))
          rows.add(new Object[] {p.getCatalog(), p.getSchema(), p.getName(), p.getRemark(), p.getType(), p.getName()});
        return result(rows, "FUNCTION_CAT", "FUNCTION_SCHEM", "FUNCTION_NAME", "REMARKS", "FUNCTION_TYPE", "SPECIFIC_NAME");
      case "getProcedureColumns":
        // The session returns every parameter of the matching procedures, so the column-name
        // pattern a[3] is applied here.
        for (ProcedureParameter p : session.getProcedureColumns((String)a[0], (String)a[1], (String)a[2]))
          if (matches(p.getName(), (String)a[3]))
            rows.add(new Object[] {p.getCatalog(), p.getSchema(), p.getProcedureName(), p.getName(), p.getType(), p.getSqlType(),
                p.getTypeName(), p.getPrecision(), p.getLength(), p.getScale(), 10, p.getNullable(), p.getRemark(), p.getDefaultValue(),
                null, null, null, p.getOrdinal(), p.getNullable() == 0 ? "NO" : "YES", p.getProcedureName()});
        return result(rows, "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE",
            "TYPE_NAME", "PRECISION", "LENGTH", "SCALE", "RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE",
            "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SPECIFIC_NAME");
      case "getSchemas": case "getCatalogs":
        for (SchemaInfo i : session.getSchemas())
        {
          // The row is built before filtering: getCatalogs gives one column and getSchemas gives
          // two.
          Object[] row = method.equals("getCatalogs") ? new Object[] {i.getCatalog()} : new Object[] {i.getSchema(), i.getCatalog()};
          // Only getSchemas(catalog, schemaPattern) has arguments; a non-null catalog must equal
          // the schema's catalog exactly, while the schema name is matched as a LIKE pattern.
          if (a.length > 0 && (a[0] != null && !a[0].equals(i.getCatalog()) || !matches(i.getSchema(), (String)a[1]))) continue;
          // Duplicate rows are dropped by content; for example, three schemas in one catalog give
          // a single getCatalogs row.
          if (!rows.stream().anyMatch(r -> Arrays.equals(r, row))) rows.add(row);
        }
        return method.equals("getCatalogs") ? result(rows, "TABLE_CAT") : result(rows, "TABLE_SCHEM", "TABLE_CATALOG");
      case "getTableTypes":
        // Types are collected from a list of all tables and kept in first-seen order, each type
        // once.
        for (TableInfo t : session.getTables(null, null, "%", null))
          if (!rows.stream().anyMatch(r -> r[0].equals(t.getType()))) rows.add(new Object[] {t.getType()});
        return result(rows, "TABLE_TYPE");
      case "getTypeInfo":
        // Only the name, SQL type and precision come from the session; the other seventeen columns
        // stay null.
        for (TypeInfo t : session.getTypeInfo(null))
          rows.add(new Object[] {t.getName(), t.getSqlType(), t.getPrecision(), null, null, null, null, null, null, null, null, null,
              null, null, null, null, null, null});
        return result(rows, "TYPE_NAME", "DATA_TYPE", "PRECISION", "LITERAL_PREFIX", "LITERAL_SUFFIX", "CREATE_PARAMS", "NULLABLE",
            "CASE_SENSITIVE", "SEARCHABLE", "UNSIGNED_ATTRIBUTE", "FIXED_PREC_SCALE", "AUTO_INCREMENT", "LOCAL_TYPE_NAME",
            "MINIMUM_SCALE", "MAXIMUM_SCALE", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "NUM_PREC_RADIX");
    }
    throw unsupported(method);
  }

  /**
   * A name matches a LIKE pattern of a catalog call; a null pattern matches every name.
   */
  private static boolean matches(String name, String pattern)
  {
    // With a pattern given, a null name never matches.
    return pattern == null || name != null && WildcardMatcher.matches(name, StringUtil.toLikePattern(pattern), true);
  }

  /**
   * A result set of the rows under the given column names; a column's type is that of its
   * first non-null value.
   */
  private ResultSet result(List<Object[]> rows, String... names)
  {
    ColumnDescriptor[] columns = new ColumnDescriptor[names.length];
    for (int i = 0; i < names.length; i++)
    {
      // A column with no non-null value in any row stays VARCHAR, as does an empty result.
      int type = Types.VARCHAR;
      for (Object[] row : rows)
      {
        if (row[i] != null)
        {
          // Only Integer and Boolean values get their own type; for example, a KEY_SEQ of 1 gives
          // INTEGER, but a Short or Long value would give VARCHAR.
          type = row[i] instanceof Integer ? Types.INTEGER : row[i] instanceof Boolean ? Types.BOOLEAN : Types.VARCHAR;
          break;
        }
      }
      columns[i] = new ColumnDescriptor(names[i], type);
    }
    // With no statement passed, getStatement on this result set returns null.
    return new JdbcResultSet(null, new SharedReader(columns, rows)).wrap(ResultSet.class);
  }
}
