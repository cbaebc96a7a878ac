/*
 * read and available forward to readBytes and bytesAvailable, so subclasses supply data only
 * through the abstract methods.
 */
package PeldaDor;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream over a server's response; its reads go through readBytes.
 */
public abstract class ResponseStream extends InputStream {

  public abstract int bytesAvailable() throws IOException;

  public abstract boolean hasBytesAvailable() throws IOException;

  public abstract int readBytes(byte[] b, int off, int len) throws IOException;

  @Override
  public int read() throws IOException {
    byte[] b = new byte[1];
    // A negative count means end of stream and gives -1; masking with 0xFF turns a byte such as -1
    // into 255.
    return readBytes(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    return readBytes(b, off, len);
  }

  @Override
  public int available() throws IOException {
    return bytesAvailable();
  }

}
