package PeldaDor;

import java.io.ByteArrayOutputStream;

/**
 * Growing buffer that holds the bytes of a response as they arrive.
 */
public class ResponseBuffer extends ByteArrayOutputStream {

  public void append(byte[] b, int off, int len) {
    write(b, off, len);
  }

  /** The buffer itself, not a copy; the first size() bytes are the response. */
  public synchronized byte[] getBuffer() {
    return buf;
  }

  /** Drops the bytes and the memory that holds them. */
  public synchronized void release() {
    buf = new byte[0];
    count = 0;
  }

}
