package PeldaDor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * An item of the request: named attributes such as "odata:name" or "rss:link", each with one or
 * more text values, kept in the order they were added.
 */
public class EventData
{
  private LinkedHashMap<String, Vector<String>> attributes = new LinkedHashMap<String, Vector<String>>();
  private String name;
  private RowData row;

  public EventData()
  {
  }

  /**
   * An item that is a named row of values, such as a row of a system table.
   */
  public EventData(String name, RowData row)
  {
    this.name = name;
    this.row = row;
  }

  /**
   * The row the item was made with, or null.
   */
  public RowData getRow()
  {
    return row;
  }

  /**
   * The first value of the attribute, or null when it is not set.
   */
  public String get(String name)
  {
    Vector<String> values = getValue(name, false);
    return values == null || values.isEmpty() ? null : values.elementAt(0);
  }

  /**
   * Sets the attribute to this one value.
   */
  public void put(String name, String value)
  {
    Vector<String> values = new Vector<String>();
    values.add(value);
    attributes.put(name, values);
  }

  /**
   * The names of the attributes that start with the prefix (all of them when it is null).
   */
  public Vector<String> getColumns(String prefix, boolean ignoreCase)
  {
    Vector<String> names = new Vector<String>();
    for (String name : attributes.keySet())
      if (prefix == null || name.regionMatches(ignoreCase, 0, prefix, 0, prefix.length()))
        names.add(name);
    return names;
  }

  /**
   * All values of the attribute, or null when it is not set.
   */
  public Vector<String> getValue(String name, boolean ignoreCase)
  {
    if (!ignoreCase)
      return attributes.get(name);
    for (Map.Entry<String, Vector<String>> e : attributes.entrySet())
      if (e.getKey().equalsIgnoreCase(name))
        return e.getValue();
    return null;
  }
}
