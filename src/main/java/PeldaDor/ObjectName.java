package PeldaDor;

/**
 * Reads the name of a database object (a database, a user) from the tokens.
 */
public class ObjectName
{
  private final TokenReader reader;
  private String name;

  public ObjectName(TokenReader reader)
  {
    this.reader = reader;
  }

  /**
   * Takes one name token; a missing name is an error.
   */
  public void parse() throws Exception
  {
    Token token = this.reader.peek();
    if (token.type != TokenType.Identifier)
      throw this.reader.createError(MessageFormatter.format("Expected a name but found {0} at position {1}.", token, token.position));
    this.reader.next();
    this.name = token.text;
  }

  public String getName()
  {
    return this.name;
  }
}
