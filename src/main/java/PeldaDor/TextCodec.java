package PeldaDor;

import java.nio.charset.Charset;

/**
 * Turns text into bytes in a character set.
 */
public class TextCodec
{
  /**
   * The bytes of value's text, or dflt when value is null.
   */
  public byte[] encode(Object value, Charset charset, byte[] dflt)
  {
    return value == null ? dflt : value.toString().getBytes(charset);
  }
}
