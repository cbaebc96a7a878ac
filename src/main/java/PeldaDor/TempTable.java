package PeldaDor;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Rows held by the driver under a temporary table name (#name).
 */
public class TempTable
{
  private final TableReference name;
  private final ColumnDescriptor[] columns;
  private final List<Vector> rows = new ArrayList<Vector>();

  public TempTable(TableReference name, ColumnDescriptor[] columns)
  {
    this.name = name;
    this.columns = columns == null ? new ColumnDescriptor[0] : columns;
  }

  public TableReference getName() { return name; }
  public List<Vector> getRows() { return rows; }
  public ColumnDescriptor[] getColumns() { return columns; }
  public int getColumnCount() { return columns.length; }

  /**
   * The position of a column, matched without case; -1 when there is none.
   */
  public int indexOf(String column)
  {
    for (int i = 0; i < columns.length; i++)
      if (StringUtil.equalsIgnoreCase(columns[i].getName(), column)) return i;
    return -1;
  }

  public void addRow(Vector row)
  {
    rows.add(row);
  }
}
