package PeldaDor;

import java.util.Hashtable;
import java.util.Set;

/**
 * The temp tables (#name) of a connection: each holds the rows bound for a table whose columns
 * the result cache defines.
 */
public class TempTableManager
{
  private final ResultCache cache;
  private final Hashtable<TableReference, TempTable> tables = new Hashtable<TableReference, TempTable>();

  TempTableManager(ResultCache cache)
  {
    this.cache = cache;
  }

  /**
   * The temp table of a target table, with the target's defined columns; with keepRows false
   * it starts empty.
   */
  public TempTable getTempTable(TableReference table, boolean keepRows)
  {
    TempTable temp = tables.get(table);
    if (temp == null || !keepRows)
    {
      temp = new TempTable(StatementClassifier.getTempTableName(table), cache.getTableColumns(table));
      tables.put(table, temp);
    }
    return temp;
  }

  /**
   * The temp table of this name, matched without case; null when there is none.
   */
  public TempTable find(String name)
  {
    for (TempTable temp : tables.values())
      if (StringUtil.equalsIgnoreCase(temp.getName().getName(), name)) return temp;
    return null;
  }

  void retain(Set<Object> targets)
  {
    tables.keySet().retainAll(targets);
  }
}
