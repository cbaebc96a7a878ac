package PeldaDor;

import java.util.Hashtable;

/**
 * Builds the call of a procedure script: its name and its input values by lower-case name.
 */
public class ProcedureCallFactory
{
  public static Hashtable<String, Object> create(String procedure, Hashtable params)
  {
    Hashtable<String, Object> call = new Hashtable<String, Object>(params);
    call.put("#procedure", procedure);
    return call;
  }
}
