package PeldaDor;

import java.util.ArrayList;

/**
 * Columns in order, found by name without case.
 */
public class ColumnLookup
{
  private final ArrayList<ColumnDescriptor> columns = new ArrayList<ColumnDescriptor>();

  public ColumnLookup()
  {
  }

  public ColumnLookup(ColumnDescriptor[] columns)
  {
    for (ColumnDescriptor c : columns) add(c);
  }

  public void add(ColumnDescriptor column)
  {
    columns.add(column);
  }

  public boolean contains(String name)
  {
    return find(name) != null;
  }

  /**
   * The first column of the name; null when there is none.
   */
  public ColumnDescriptor find(String name)
  {
    for (ColumnDescriptor c : columns)
      if (StringUtil.equalsIgnoreCase(c.getName(), name)) return c;
    return null;
  }

  public int size()
  {
    return columns.size();
  }

  public boolean isKeyColumn(int index)
  {
    return columns.get(index).isKey();
  }

  public String getColumnName(int index)
  {
    return columns.get(index).getName();
  }

  /**
   * A property of a column (InternalTableName, IsPseudoColumn...).
   */
  public String getAttribute(int index, String name)
  {
    return columns.get(index).getProperty(name);
  }

  /**
   * The normalized name of the table a column belongs to.
   */
  public String getInternalName(int index)
  {
    return StringUtil.normalizeName(columns.get(index).getTableName());
  }

  public ColumnDescriptor getColumn(int index)
  {
    return columns.get(index);
  }

  /**
   * The index of the column of the name, else of the label; -1 when there is none.
   */
  public int findColumn(String name, String label)
  {
    for (int i = 0; i < columns.size(); i++)
      if (StringUtil.equalsIgnoreCase(columns.get(i).getName(), name)) return i;
    for (int i = 0; i < columns.size(); i++)
      if (StringUtil.equalsIgnoreCase(columns.get(i).getLabel(), label)) return i;
    return -1;
  }

  public ColumnDescriptor[] toArray()
  {
    return columns.toArray(new ColumnDescriptor[0]);
  }
}
