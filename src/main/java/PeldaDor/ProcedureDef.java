package PeldaDor;

import java.io.File;

/**
 * A procedure defined by a script file of the driver (name.rsb in the Location folder).
 */
public class ProcedureDef
{
  private final File file;
  private final int kind;

  public ProcedureDef(File file, int kind)
  {
    this.file = file;
    this.kind = kind;
  }

  public File getFile()
  {
    return file;
  }
}
