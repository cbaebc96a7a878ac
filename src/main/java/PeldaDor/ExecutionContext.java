package PeldaDor;

import java.util.Hashtable;

/**
 * Values a procedure script reads and writes while it runs.
 */
public class ExecutionContext
{
  private final Hashtable<String, Object> values = new Hashtable<String, Object>();

  public Hashtable<String, Object> getValues()
  {
    return values;
  }
}
