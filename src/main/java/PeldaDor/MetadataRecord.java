package PeldaDor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a metadata plug-in is given (named objects such as "connection" and "tableName") and the
 * rows it produces: setValue fills the current row and commitRow stores it and starts a new one.
 */
public class MetadataRecord
{
  private final Map<String, Object> inputs;
  private Map<String, String> row = new LinkedHashMap<String, String>();
  private final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();

  public MetadataRecord(Map<String, Object> inputs)
  {
    this.inputs = inputs;
  }

  public Object getObject(String name)
  {
    return this.inputs.get(name);
  }

  public String getString(String name)
  {
    Object value = this.inputs.get(name);
    return value == null ? null : value.toString();
  }

  public void setValue(String column, String value)
  {
    this.row.put(column, value);
  }

  public void commitRow()
  {
    this.rows.add(this.row);
    this.row = new LinkedHashMap<String, String>();
  }

  public List<Map<String, String>> getRows()
  {
    return this.rows;
  }
}
