/*
 * Contract for opening, reading and sizing files by path; the stream methods also take an options
 * string and a binary flag, and every method may throw IOException or FunctionException.
 */
package PeldaDor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract interface FileAccess
{
  public abstract InputStream openRead(String path, String options, boolean binary) throws IOException, FunctionException;

  public abstract OutputStream openWrite(String path, String options, boolean binary) throws IOException, FunctionException;

  public abstract String readContent(String path) throws IOException, FunctionException;

  public abstract long getSize(String path) throws IOException, FunctionException;
}
