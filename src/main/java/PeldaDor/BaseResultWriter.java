package PeldaDor;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Base of the writers that write result rows into the response. The settings of the request say
 * which columns to write and under which labels.
 */
public abstract class BaseResultWriter
{
  // write every column of the result rather than those of the row
  protected boolean useAllColumns = false;
  // write column names as they are, without looking up labels
  protected boolean rawLabels = false;
  // the requested column names; empty means all
  protected Hashtable<String, String> requestedColumns = new Hashtable<String, String>();
  protected Vector<String> allColumnNames = new Vector<String>();
  protected Hashtable<String, String> labels = new Hashtable<String, String>();
  protected Hashtable<String, String> aliases = new Hashtable<String, String>();

  public void initResponse(BeforeEvent sink) throws FunctionException
  {
  }

  public abstract void writeRow(BeforeEvent sink, EventData row) throws FunctionException;

  protected Vector<String> getAllColumnNames()
  {
    return allColumnNames;
  }

  // null when the column has no label
  protected String lookupLabel(String name)
  {
    return labels.get(name);
  }

  // null when the column has no alias
  protected String getColumnAlias(String name)
  {
    return aliases.get(name);
  }

  /**
   * Writes the value through its alias, in which "{0}" stands for the value.
   */
  protected String applyAlias(String value, String alias)
  {
    return alias.replace("{0}", value);
  }
}
