package PeldaDor;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A row of values with a map from column name to position. Names are found with case first,
 * then ignoring it; put() of a new name adds a column at the end.
 */
public class RowData implements RowMap
{
  private boolean updateRow;
  private HashMap columnMap;
  private Vector values;
  /** For an update row, the values before the update; otherwise null. */
  private Vector originalValues;

  public RowData(boolean updateRow, HashMap columnMap, Vector values, Vector originalValues)
  {
    this.updateRow = updateRow;
    this.columnMap = columnMap;
    this.values = values;
    this.originalValues = originalValues;
  }

  private int indexOf(String name)
  {
    Object index = this.columnMap.get(name);
    if (index == null)
      for (Object e : this.columnMap.entrySet())
        if (((String) ((Map.Entry) e).getKey()).equalsIgnoreCase(name))
          index = ((Map.Entry) e).getValue();
    return index == null ? -1 : ((Integer) index).intValue();
  }

  @Override
  public Object getValue(String name)
  {
    int i = indexOf(name);
    return i < 0 || i >= this.values.size() ? null : this.values.get(i);
  }

  @Override
  public Object get(String name)
  {
    return getValue(name);
  }

  @Override
  public String getString(String name)
  {
    Object value = getValue(name);
    return value == null ? null : value.toString();
  }

  @Override
  public void put(String name, String value)
  {
    int i = indexOf(name);
    if (i < 0) {
      this.columnMap.put(name, this.values.size());
      this.values.add(value);
    } else {
      if (i >= this.values.size())
        this.values.setSize(i + 1);
      this.values.set(i, value);
    }
  }

  @Override
  public void setUpdateRow(boolean updateRow)
  {
    this.updateRow = updateRow;
  }

  @Override
  public void setColumnMap(HashMap columnMap)
  {
    this.columnMap = columnMap;
  }

  @Override
  public void setValues(Vector values)
  {
    this.values = values;
  }
}
