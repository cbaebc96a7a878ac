package PeldaDor;

import java.util.List;
import java.util.Vector;

/**
 * Rows kept in the connection's result cache under a key, read forward with a cursor.
 */
public class ResultTable
{
  private final List<ColumnDescriptor> columns;
  private final List<Vector> rows;
  private int position = -1;

  ResultTable(List<ColumnDescriptor> columns, List<Vector> rows)
  {
    this.columns = columns;
    this.rows = rows;
  }

  /**
   * The position of a column, matched without case; -1 when there is none.
   */
  public int getOrdinal(String name)
  {
    for (int i = 0; i < columns.size(); i++)
      if (StringUtil.equalsIgnoreCase(columns.get(i).getName(), name)) return i;
    return -1;
  }

  public boolean next()
  {
    if (position + 1 >= rows.size()) return false;
    position++;
    return true;
  }

  public String getString(int ordinal)
  {
    Vector row = rows.get(position);
    Object v = ordinal < 0 || ordinal >= row.size() ? null : row.get(ordinal);
    return v == null ? null : v.toString();
  }
}
