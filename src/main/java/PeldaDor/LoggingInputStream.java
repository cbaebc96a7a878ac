/*
 * Wraps an input stream and passes each chunk of bytes it returns to a LogWriter under a fixed
 * prefix, while handing the same data on to the caller. A header is written once at construction,
 * padded to end with a blank line. Nothing is logged while the writer is null or disabled, and
 * closing only closes the wrapped stream.
 */
package PeldaDor;

import java.io.IOException;
import java.io.InputStream;

class LoggingInputStream extends InputStream
{
  private String prefix = "";
  private LogWriter logger = null;
  private InputStream source = null;

  public LoggingInputStream(InputStream source, LogWriter logger, String prefix, String header)
  {
    this.source = source;
    this.logger = logger;

    // A null prefix becomes empty, so every write gets a string prefix.
    if (prefix == null) {
      prefix = "";
    }

    this.prefix = prefix;

    logHeader(header);
  }

  @Override
  public int available()
    throws IOException
  {
    return this.source.available();
  }

  @Override
  public int read()
    throws IOException
  {
    int value = this.source.read();

    // End of stream (-1) is not logged; the byte is masked to 0..255 before the narrowing cast.
    if (value != -1) logBytes(new byte[] { (byte)(value & 0xFF) }, 0, 1);

    return value;
  }

  @Override
  public int read(byte[] buffer, int offset, int length)
    throws IOException
  {
    int count = this.source.read(buffer, offset, length);

    // Counts of zero or -1 log nothing, and only the bytes actually read are logged.
    if (count > 0) logBytes(buffer, offset, count);

    return count;
  }

  @Override
  public void close()
    throws IOException
  {
    this.source.close();
  }

  private void logHeader(String header)
  {
    String text = header;

    if ((this.logger == null) || (!this.logger.isEnabled()))
    {
      return;
    }

    // A null or empty header writes nothing.
    if ((text == null) || (text.length() == 0)) {
      return;
    }

    // Pads the header to end with a blank line: "A" becomes "A\r\n\r\n", "A\r\n" gains one more
    // CRLF, and text already ending in two CRLFs is kept.
    if (!(text.endsWith("\r\n\r\n"))) {
      if (text.endsWith("\r\n")) {
        text = text + "\r\n";
      }
      else {
        text = text + "\r\n\r\n";
      }
    }

    byte[] bytes = ByteUtil.toBytes(text);

    this.logger.write(this.prefix, bytes, 0, bytes.length);
  }

  private void logBytes(byte[] buffer, int offset, int length)
  {
    if ((this.logger == null) || (!this.logger.isEnabled())) {
      return;
    }

    this.logger.write(this.prefix, buffer, offset, length);
  }
}
