package PeldaDor;

/**
 * One token of SQL text. text is the token as a name or keyword (a quoted name without its
 * quotes, a string literal without its quotes); value is the literal's value; position is the
 * offset of the token in the text.
 */
public class Token
{
  public static final Token LEFT_PAREN = new Token(TokenType.Open, "(", null, -1);
  public static final Token RIGHT_PAREN = new Token(TokenType.Close, ")", null, -1);

  public final TokenType type;
  public final String text;
  public final Object value;
  public final int position;
  int endPosition;
  public boolean quoted;
  public String openQuote = "";
  public String closeQuote = "";

  public Token(TokenType type, String text, Object value, int position)
  {
    this.type = type;
    this.text = text;
    this.value = value;
    this.position = position;
  }

  /**
   * True for an unquoted word or a symbol written as s, ignoring case.
   */
  public boolean isKeyword(String s)
  {
    return !this.quoted && this.type != TokenType.String && this.type != TokenType.End && this.text.equalsIgnoreCase(s);
  }

  public boolean matches(String s)
  {
    return isKeyword(s);
  }

  public boolean is(String s)
  {
    return isKeyword(s);
  }

  public boolean isEnd()
  {
    return this.type == TokenType.End;
  }

  /**
   * True at the end of the text, where there is no token.
   */
  public boolean isEmpty()
  {
    return isEnd();
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof Token))
      return false;
    Token t = (Token) o;
    return this.type == t.type && this.quoted == t.quoted && this.text.equals(t.text);
  }

  @Override
  public int hashCode()
  {
    return this.text.hashCode();
  }

  @Override
  public String toString()
  {
    return isEnd() ? "end of statement" : this.openQuote + this.text + this.closeQuote;
  }
}
