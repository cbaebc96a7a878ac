package PeldaDor;

/**
 * The SQL keyword that starts a statement of a parse mode (INSERT, UPSERT...).
 */
public class ParseModeKeywords
{
  public static String toKeyword(ParseMode mode)
  {
    return mode.name();
  }
}
