package PeldaDor;

import java.util.Hashtable;

/**
 * Results of earlier queries kept by the tables they read; a change to a table drops them.
 */
public class QueryCache
{
  private final Hashtable<String, Object> entries = new Hashtable<String, Object>();

  public void invalidate(String table)
  {
    entries.remove(table);
  }
}
