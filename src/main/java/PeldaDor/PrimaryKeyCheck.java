package PeldaDor;

import java.util.Hashtable;

/**
 * Checks that the WHERE of a statement on a table compares key columns only.
 */
public class PrimaryKeyCheck
{
  private final Hashtable<String, ColumnLookup> columnLookups;
  private final TableReference table;
  private final boolean ignoreCase;

  public PrimaryKeyCheck(Hashtable<String, ColumnLookup> columnLookups, TableReference table, boolean ignoreCase)
  {
    this.columnLookups = columnLookups;
    this.table = table;
    this.ignoreCase = ignoreCase;
  }

  /**
   * True when the WHERE compares a column that is not a key column of the table. A table
   * without known columns is not checked.
   */
  public boolean isViolatedBy(StatementWrapper statement)
  {
    Statement stmt = statement == null ? null : statement.getStatement();
    ColumnLookup lookup = table == null || columnLookups == null ? null : columnLookups.get(StringUtil.normalizeName(table.getName()));
    if (stmt == null || lookup == null || !(stmt.getWhere() instanceof Condition))
      return false;
    for (ColumnReferenceItem column : CriteriaKeys.getColumns(stmt.getWhere()))
    {
      boolean key = false;
      for (int i = 0; i < lookup.size() && !key; i++)
        key = lookup.isKeyColumn(i) && (ignoreCase ? lookup.getColumnName(i).equalsIgnoreCase(column.getName()) : lookup.getColumnName(i).equals(column.getName()));
      if (!key)
        return true;
    }
    return false;
  }
}
