package PeldaDor;

import java.io.File;

/**
 * A piece of script source with its line; the location gives the file and the line at which the
 * script starts in it.
 */
public class SourceToken
{
  public Location location;
  public int line;

  public static class Location
  {
    public File file;
    public int baseLine;

    public Location(File file, int baseLine)
    {
      this.file = file;
      this.baseLine = baseLine;
    }
  }
}
