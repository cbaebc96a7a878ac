package PeldaDor;

import java.util.HashMap;
import java.util.Vector;

/**
 * A row whose values are read and written by column name.
 */
public interface RowMap
{
  Object get(String column);

  Object getValue(String column);

  String getString(String column);

  void put(String column, String value);

  void setUpdateRow(boolean updateRow);

  void setColumnMap(HashMap columnMap);

  void setValues(Vector values);
}
