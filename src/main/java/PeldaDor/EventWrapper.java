package PeldaDor;

import java.util.HashMap;
import java.util.Vector;

/**
 * An item passed on to an event sink, with a mark telling whether it has been handled. As a
 * RowMap it reads and writes the row of its item.
 */
public class EventWrapper implements RowMap
{
  private EventData data;
  private boolean handled;

  public EventWrapper(EventData data)
  {
    this(data, false);
  }

  public EventWrapper(EventData data, boolean handled)
  {
    this.data = data;
    this.handled = handled;
  }

  public void setHandled(boolean handled)
  {
    this.handled = handled;
  }

  @Override
  public Object get(String column)
  {
    return data.getRow().get(column);
  }

  @Override
  public Object getValue(String column)
  {
    return data.getRow().getValue(column);
  }

  @Override
  public String getString(String column)
  {
    return data.getRow().getString(column);
  }

  @Override
  public void put(String column, String value)
  {
    data.getRow().put(column, value);
  }

  @Override
  public void setUpdateRow(boolean updateRow)
  {
    data.getRow().setUpdateRow(updateRow);
  }

  @Override
  public void setColumnMap(HashMap columnMap)
  {
    data.getRow().setColumnMap(columnMap);
  }

  @Override
  public void setValues(Vector values)
  {
    data.getRow().setValues(values);
  }
}
