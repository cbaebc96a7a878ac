package PeldaDor;

/**
 * Thin wrapper over Tokenizer. Each method forwards to the single reader created in the
 * constructor.
 */
public final class TokenReader
  implements TokenCursor
{
  private final Tokenizer reader;

  public TokenReader(String text)
  {
    this.reader = new Tokenizer(text);
  }

  /**
   * The options are passed straight to Tokenizer.
   */
  public TokenReader(String text, CursorOptions options)
  {
    this.reader = new Tokenizer(text, options);
  }

  public boolean atEnd()
  {
    return this.reader.atEnd();
  }

  public Token peek() throws Exception
  {
    return this.reader.peek();
  }

  /**
   * Takes up to count tokens, as Tokenizer does.
   */
  public Token[] readTokens(int count) throws Exception
  {
    return this.reader.readTokens(count);
  }

  public Token next() throws Exception
  {
    return this.reader.next();
  }

  public Token getLast() throws Exception
  {
    return this.reader.getLast();
  }

  public Exception createError(String message) throws Exception
  {
    return this.reader.createError(message);
  }

  public void setText(String text) throws Exception
  {
    this.reader.setText(text);
  }

  public void expect(String keyword) throws Exception
  {
    this.reader.expect(keyword);
  }

  public int getPosition() throws Exception
  {
    return this.reader.getPosition();
  }

  public int getLength() throws Exception
  {
    return this.reader.getLength();
  }

  public void setPosition(int position)
  {
    this.reader.setPosition(position);
  }

  public Token peekUnchecked()
  {
    return this.reader.peekUnchecked();
  }

  public String getTypeName()
  {
    return this.reader.getTypeName();
  }

  public String getText()
  {
    return this.reader.getText();
  }

  public void close() throws Exception
  {
    this.reader.close();
  }

  /**
   * Static helper forwarding to Tokenizer.formatValue with the given quoter.
   */
  public static String formatValue(SqlValue value, IdentifierQuoter quoter)
  {
    return Tokenizer.formatValue(value, quoter);
  }
}
