/*
 * Wraps a name in a fixed opening and closing string; the shared instances hold final strings and
 * can be reused.
 */
package PeldaDor;

/**
 * Writes a name between the quote characters of a database.
 */
public class IdentifierQuoter
{
  public static final IdentifierQuoter DEFAULT = new IdentifierQuoter("\"", "\"");
  public static final IdentifierQuoter POSTGRESQL = new IdentifierQuoter("\"", "\"");
  public static final IdentifierQuoter BRACKETS = new IdentifierQuoter("[", "]");

  private final String open;
  private final String close;

  public IdentifierQuoter(String open, String close)
  {
    this.open = open;
    this.close = close;
  }

  /**
   * Example: BRACKETS.quote("t") gives "[t]"; the name itself is copied unchanged.
   */
  public String quote(String name)
  {
    return this.open + name + this.close;
  }
}
