/*
 * Reads SQL text one token at a time without ever building a token list. lookAhead() scans a
 * single token from position and caches it in current, next() moves position to that token's end
 * and clears the cache, and setPosition() or setText() clear the cache and any pending error so
 * scanning starts over. An unclosed quote does not throw while scanning: scan() stores the message
 * in error, and check() throws it from peek(), next() and expect(). atEnd(), peekUnchecked() and
 * getTypeName() skip check() and so never throw for it.
 */
package PeldaDor;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;

/**
 * SQL tokenizer. It reads the text from a position: peek() gives the next token without
 * taking it, next() takes it; getPosition() is the position after the last token taken and
 * setPosition(n) goes back to a position. atEnd() is true at the end of the text.
 */
public class Tokenizer
{
  /**
   * The two-character symbols are tested before a single character is taken, so "a<>b" gives
   * Identifier a, Symbol "<>", Identifier b rather than "<" and ">" apart.
   */
  private static final String[] SYMBOLS = { "<=", ">=", "<>", "!=", "||", "::" };

  private String text;
  private final CursorOptions options;
  private int position;
  /**
   * The token scanned from position, or null when it must be scanned again; next(), setPosition()
   * and close() set it to null.
   */
  private Token current;
  private Token last;
  /**
   * Message of an unclosed quote found by the last scan. It stays set, so every peek or next keeps
   * throwing, until setPosition() clears it.
   */
  private String error;

  public Tokenizer(String text)
  {
    this(text, new CursorOptions());
  }

  public Tokenizer(String text, CursorOptions options)
  {
    this.text = text == null ? "" : text;
    this.options = options == null ? new CursorOptions() : options;
  }

  public boolean atEnd()
  {
    // An unclosed quote yields a Symbol token, not End, so atEnd() is false there and the next
    // read throws.
    return lookAhead().isEnd();
  }

  public Token peek() throws Exception
  {
    return check(lookAhead());
  }

  public Token next() throws Exception
  {
    Token token = check(lookAhead());
    // An End token leaves position where it was, so calling next() again keeps returning End.
    // Position lands right after the token, before any following whitespace: for "a b", after
    // next() it is 1.
    if (!token.isEnd())
      this.position = token.position + length(token);
    this.current = null;
    this.last = token;
    return token;
  }

  public Token getLast()
  {
    return this.last;
  }

  /**
   * Takes up to count tokens.
   */
  public Token[] readTokens(int count) throws Exception
  {
    ArrayList<Token> tokens = new ArrayList<Token>();
    // Stops early at End, so "a b" with count 5 gives two tokens; a count of zero or less gives an
    // empty array.
    while (tokens.size() < count && !atEnd())
      tokens.add(next());
    return tokens.toArray(new Token[tokens.size()]);
  }

  /**
   * The parse error with the message; the position of the next token is kept as its "position"
   * property.
   */
  public Exception createError(String message)
  {
    // Uses lookAhead() rather than peek(), so building the error for check() does not call check()
    // again.
    ErrorInfo error = new ErrorInfo.Builder().category(ErrorCategory.STMT).message(message)
        .property("position", String.valueOf(lookAhead().position)).build();
    return ErrorFactory.create(error);
  }

  /**
   * Expects the next token to be the keyword or symbol, and takes it.
   */
  public void expect(String keyword) throws Exception
  {
    Token token = peek();
    // isKeyword() is false for quoted names and string literals, so a quoted FROM or 'FROM' does
    // not match expect("FROM").
    if (!token.isKeyword(keyword))
      throw createError(MessageFormatter.format("Expected {0} but found {1} at position {2}.", keyword, token, token.position));
    next();
  }

  /**
   * Starts over on another text.
   */
  public void setText(String text)
  {
    this.text = text == null ? "" : text;
    setPosition(0);
  }

  public int getPosition()
  {
    return this.position;
  }

  public void setPosition(int position)
  {
    this.position = position;
    this.current = null;
    // Clearing the error lets reading go on from a position before an unclosed quote.
    this.error = null;
  }

  public int getLength()
  {
    return this.text.length();
  }

  public Token peekUnchecked()
  {
    return lookAhead();
  }

  public String getTypeName()
  {
    return lookAhead().type.name();
  }

  /**
   * The whole text being read.
   */
  public String getText()
  {
    return this.text;
  }

  public void close()
  {
    // Only the cached token is dropped; text and position stay, and the next read scans again.
    this.current = null;
  }

  /**
   * A value as a SQL literal: NULL, a number or boolean as it is, anything else in single quotes.
   * A value of type OTHER is a name and is written with the quoter.
   */
  public static String formatValue(SqlValue value, IdentifierQuoter quoter)
  {
    Object v = value == null ? null : value.getObject();
    if (v == null)
      return "NULL";
    // A Boolean comes out as TRUE or FALSE.
    if (v instanceof Number || v instanceof Boolean)
      return v.toString().toUpperCase();
    if (value.getType() == Types.OTHER && quoter != null)
      return quoter.quote(v.toString());
    // Embedded quotes are doubled: O'Brien becomes 'O''Brien'.
    return "'" + v.toString().replace("'", "''") + "'";
  }

  private int length(Token token)
  {
    // The text of a quoted name or literal lacks its quotes, so the span from endPosition is used:
    // [x] at 0 has length 3 though its text is "x".
    return token.endPosition - token.position;
  }

  private Token lookAhead()
  {
    if (this.current == null)
      this.current = scan();
    return this.current;
  }

  private Token scan()
  {
    String s = this.text;
    int i = this.position;
    while (true) {
      while (i < s.length() && Character.isWhitespace(s.charAt(i)))
        i++;
      if (s.startsWith("--", i)) {
        int end = s.indexOf('\n', i);
        i = end < 0 ? s.length() : end + 1;
      } else if (s.startsWith("/*", i)) {
        int end = s.indexOf("*/", i + 2);
        i = end < 0 ? s.length() : end + 2;
      } else
        break;
    }
    if (i >= s.length())
      return make(TokenType.End, "", null, i, i);
    char c = s.charAt(i);
    int start = i;
    // An N before the quote belongs to the token's span but not to its text: N'ab' at 0 gives text
    // "ab", position 0, end 5.
    if (c == '\'' || ((c == 'N' || c == 'n') && s.startsWith("'", i + 1))) {
      if (c != '\'')
        i++;
      StringBuilder sb = new StringBuilder();
      i++;
      while (i < s.length()) {
        char d = s.charAt(i++);
        if (d == '\'') {
          // A doubled quote stands for one quote, so 'it''s' gives it's.
          if (i < s.length() && s.charAt(i) == '\'') {
            sb.append('\'');
            i++;
            continue;
          }
          return make(TokenType.String, sb.toString(), sb.toString(), start, i);
        }
        sb.append(d);
      }
      return unterminated("string literal", start);
    }
    // Quote characters come from the options; '[' is closed by ']', any other by itself, and a
    // doubled closing character inside stands for one.
    if (this.options.nameQuotes.indexOf(c) >= 0) {
      String close = c == '[' ? "]" : String.valueOf(c);
      StringBuilder sb = new StringBuilder();
      i++;
      while (i < s.length()) {
        if (s.startsWith(close, i)) {
          if (s.startsWith(close, i + 1)) {
            sb.append(close);
            i += 2;
            continue;
          }
          Token t = make(TokenType.Identifier, sb.toString(), null, start, i + 1);
          t.quoted = true;
          t.openQuote = String.valueOf(c);
          t.closeQuote = close;
          return t;
        }
        sb.append(s.charAt(i++));
      }
      return unterminated("quoted name", start);
    }
    // A number may start with a dot when a digit follows, so ".5" becomes BigDecimal 0.5. An e
    // counts as an exponent only when a digit or sign follows it, so in "1e" the number is just 1.
    if (Character.isDigit(c) || (c == '.' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1)))) {
      while (i < s.length() && Character.isDigit(s.charAt(i)))
        i++;
      boolean decimal = false;
      if (i < s.length() && s.charAt(i) == '.') {
        decimal = true;
        i++;
        while (i < s.length() && Character.isDigit(s.charAt(i)))
          i++;
      }
      if (i + 1 < s.length() && (s.charAt(i) == 'e' || s.charAt(i) == 'E')
          && (Character.isDigit(s.charAt(i + 1)) || "+-".indexOf(s.charAt(i + 1)) >= 0)) {
        decimal = true;
        i += 2;
        while (i < s.length() && Character.isDigit(s.charAt(i)))
          i++;
      }
      String n = s.substring(start, i);
      Object value;
      // Fewer than ten characters always fit an int; "1234567890", ten characters, becomes a
      // BigDecimal even though it would fit.
      if (decimal)
        value = new BigDecimal(n);
      else if (n.length() < 10)
        value = Integer.valueOf(n);
      else
        value = new BigDecimal(n);
      return make(TokenType.Number, n, value, start, i);
    }
    if (c == '?')
      return make(TokenType.Parameter, "?", null, start, i + 1);
    // @name and :name are parameters, but @@ is not: "@@x" goes to the name branch below. "::"
    // falls through because ':' is not a name character.
    if ((c == '@' || c == ':') && i + 1 < s.length() && isNamePart(s.charAt(i + 1))
        && !(c == '@' && s.charAt(i + 1) == '@')) {
      i++;
      while (i < s.length() && isNamePart(s.charAt(i)))
        i++;
      return make(TokenType.Parameter, s.substring(start, i), null, start, i);
    }
    if (Character.isLetter(c) || c == '_' || c == '#' || c == '@') {
      while (i < s.length() && (isNamePart(s.charAt(i)) || s.charAt(i) == '@'))
        i++;
      return make(TokenType.Identifier, s.substring(start, i), null, start, i);
    }
    if (c == '(')
      return make(TokenType.Open, "(", null, start, i + 1);
    if (c == ')')
      return make(TokenType.Close, ")", null, start, i + 1);
    for (String symbol : SYMBOLS)
      if (s.startsWith(symbol, i))
        return make(TokenType.Symbol, symbol, null, start, i + 2);
    // Any other character is a one-character Symbol, such as "=" or ",".
    return make(TokenType.Symbol, String.valueOf(c), null, start, i + 1);
  }

  /**
   * A quote that is not closed: the token is the rest of the text, and reading it throws.
   */
  private Token unterminated(String what, int start)
  {
    this.error = MessageFormatter.format("Unterminated {0} at position {1}.", what, start);
    // The token covers the rest of the text, and check() throws before next() can move past it.
    return make(TokenType.Symbol, this.text.substring(start), null, start, this.text.length());
  }

  private Token check(Token token) throws Exception
  {
    if (this.error != null)
      throw createError(this.error);
    return token;
  }

  private static boolean isNamePart(char c)
  {
    // '$' may appear inside a name but cannot start one.
    return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
  }

  private static Token make(TokenType type, String text, Object value, int start, int end)
  {
    Token token = new Token(type, text, value, start);
    token.endPosition = end;
    return token;
  }
}
