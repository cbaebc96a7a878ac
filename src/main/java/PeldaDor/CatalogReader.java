package PeldaDor;

import java.io.File;
import java.util.Hashtable;

/**
 * Finds the driver's procedure scripts (name.rsb) in the folder of the connection's Location
 * property and runs them.
 */
public class CatalogReader
{
  private final ConnectionContext2 connection;

  public CatalogReader(ConnectionContext2 connection, Object options)
  {
    this.connection = connection;
  }

  /**
   * The script of that file name; null when the folder has none.
   */
  public ProcedureDef findProcedure(String fileName, int kind)
  {
    String location = connection.getProperty("Location");
    File file = new File(location == null ? "." : location, fileName);
    return file.isFile() ? new ProcedureDef(file, kind) : null;
  }

  public ExecutionContext createContext(Hashtable<String, Object> call, ExecutionContext context)
  {
    context.getValues().putAll(call);
    return context;
  }

  /**
   * The script language is not part of this driver: a script that exists is reported as one
   * that cannot run.
   */
  public void run(ExecutionContext context, ProcedureDef procedure) throws Exception
  {
    throw ErrorFactory.create(ErrorCategory.STMT, "The procedure script {0} cannot be run by this driver.", procedure.getFile().getName());
  }
}
