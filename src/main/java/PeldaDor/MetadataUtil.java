package PeldaDor;

import java.util.ArrayList;
import java.util.List;

/**
 * Metadata lookups shared by the cache statements.
 */
final class MetadataUtil
{
  public static ColumnDescriptor[] getColumns(DriverConnection connection, String catalog, String schema, String table) throws Exception
  {
    return connection.getColumns(catalog, schema, table);
  }

  /**
   * The columns that may tell when a row of the table last changed, in the order of the
   * ReplicationTimeCheckColumns setting ("Modified,Table1.Updated"): a name qualified with a table
   * counts for that table only. Null when the setting is empty.
   */
  public static String[] getTimestampColumns(DriverConnectionBase context, TableReference table, DriverLogger logger) throws FunctionException
  {
    String setting = context.getString(ConfigOption.ReplicationTimeCheckColumns, null);
    if (StringUtil.isEmpty(setting))
      return null;
    List<String> columns = new ArrayList<String>();
    for (String entry : StringUtil.split(setting, true, ",")) {
      int dot = entry.lastIndexOf('.');
      if (dot < 0)
        columns.add(entry);
      else if (entry.substring(0, dot).equalsIgnoreCase(table.getName()))
        columns.add(entry.substring(dot + 1));
    }
    if (logger != null)
      logger.log(3, ErrorMessage.CACHE, "Timestamp columns of " + table.getName() + ": " + columns);
    return columns.toArray(new String[columns.size()]);
  }
}
