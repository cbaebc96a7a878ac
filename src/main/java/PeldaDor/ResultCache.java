package PeldaDor;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * The connection's local cache: result rows kept under a key (the default table holds the
 * per-row outcome of the last modification: Success, ErrorCode, ErrorMessage, ErrorStatusCode,
 * AffectedRows), the column definitions of tables being loaded, the temp tables and the query
 * cache.
 */
public class ResultCache
{
  public static final Object DEFAULT_KEY = "#RESULT";

  private static final ColumnDescriptor[] DEFAULT_COLUMNS = {
    new ColumnDescriptor("Success", Types.VARCHAR), new ColumnDescriptor("ErrorCode", Types.VARCHAR),
    new ColumnDescriptor("ErrorMessage", Types.VARCHAR), new ColumnDescriptor("ErrorStatusCode", Types.VARCHAR),
    new ColumnDescriptor("AffectedRows", Types.VARCHAR)
  };

  private final Hashtable<Object, List<Vector>> rows = new Hashtable<Object, List<Vector>>();
  private final Hashtable<Object, ColumnDescriptor[]> tables = new Hashtable<Object, ColumnDescriptor[]>();
  private List<ColumnDescriptor> columns = new ArrayList<ColumnDescriptor>(Arrays.asList(DEFAULT_COLUMNS));
  private final TempTableManager tempTables = new TempTableManager(this);
  private final QueryCache queryCache = new QueryCache();

  public boolean contains(Object key)
  {
    return rows.containsKey(key) || tables.containsKey(key);
  }

  public void remove(Object key)
  {
    rows.remove(key);
    tables.remove(key);
  }

  /**
   * The columns of the default table.
   */
  public List getColumns()
  {
    return columns;
  }

  public void resetColumns()
  {
    columns = new ArrayList<ColumnDescriptor>(Arrays.asList(DEFAULT_COLUMNS));
  }

  public void setColumns(ColumnDescriptor[] columns)
  {
    this.columns = new ArrayList<ColumnDescriptor>(Arrays.asList(columns));
  }

  public void addRow(Object key, Vector row)
  {
    List<Vector> list = rows.get(key);
    if (list == null) rows.put(key, list = new ArrayList<Vector>());
    list.add(row);
  }

  /**
   * A row of a table that defineTable defined, staged in its temp table: the row's values in
   * the order of the defined columns.
   */
  public void addRow(Object table, RowMap row)
  {
    Vector values = new Vector();
    for (ColumnDescriptor c : tables.get(table)) values.add(row.get(c.getName()));
    tempTables.getTempTable((TableReference)table, true).addRow(values);
  }

  public ResultTable getTable(Object key)
  {
    List<Vector> list = rows.get(key);
    return new ResultTable(columns, list == null ? new ArrayList<Vector>() : list);
  }

  public void defineTable(TableReference table, ColumnDescriptor[] columns)
  {
    tables.put(table, columns);
  }

  /**
   * Drops the temp tables whose target table is no longer defined.
   */
  public void cleanup()
  {
    tempTables.retain(tables.keySet());
  }

  public TempTableManager getTempTableManager()
  {
    return tempTables;
  }

  /**
   * The query cache; null when there is none and create is false.
   */
  public QueryCache getQueryCache(boolean create)
  {
    return queryCache;
  }

  ColumnDescriptor[] getTableColumns(TableReference table)
  {
    return tables.get(table);
  }
}
