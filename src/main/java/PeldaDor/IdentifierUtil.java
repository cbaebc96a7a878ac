package PeldaDor;

/**
 * Identifier quoting.
 */
public final class IdentifierUtil
{
  /**
   * The name made safe to stand between the open and close quotes: a close quote in it is
   * doubled. The quotes themselves are not added.
   */
  public static String escape(String name, String open, String close)
  {
    return name == null ? null : name.replace(close, close + close);
  }
}
