package PeldaDor;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Finds procedure scripts (name.rsb) and runs them through the script engine. Kind 1 is a user's
 * script, in the folder of the connection's Location property; kind 2 is a script of the driver
 * itself, and this driver holds none.
 */
public class CatalogReader
{
  private final DriverConnectionBase connection;

  public CatalogReader(DriverConnectionBase connection, Object options)
  {
    this.connection = connection;
  }

  /**
   * The script of that file name and kind, the name matched without case (the file of that very
   * name first); null when there is none.
   */
  public ProcedureDef findProcedure(String fileName, int kind)
  {
    String location = connection.getProperty("Location");
    if (kind != 1 || location == null) return null;
    File file = new File(location, fileName);
    File[] named = new File(location).listFiles(f -> f.isFile() && f.getName().equalsIgnoreCase(fileName));
    if (!file.isFile() && named != null && named.length > 0) file = named[0];
    return file.isFile() ? new ProcedureDef(file, kind) : null;
  }

  public ExecutionContext createContext(Hashtable<String, Object> call, ExecutionContext context)
  {
    context.getValues().putAll(call);
    return context;
  }

  /**
   * Runs the script with the context's values as its input item; gives the rows it pushed.
   */
  public Vector<EventData> run(ExecutionContext context, ProcedureDef procedure) throws Exception
  {
    EventData input = new EventData();
    for (Map.Entry<String, Object> value : context.getValues().entrySet())
      input.put(value.getKey(), String.valueOf(value.getValue()));
    BeforeEvent event = new BeforeEvent(input, null);
    for (TagNode tag : ScriptEngine.read(procedure.getFile()))
      if (tag.handler != null)
        ((Visitable) tag.handler).accept(event);
    return event.rows;
  }
}
