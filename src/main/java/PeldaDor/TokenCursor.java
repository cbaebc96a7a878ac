package PeldaDor;

/**
 * Reader that steps through the tokens of a text.
 */
public interface TokenCursor
{
  boolean atEnd();

  Token peek() throws Exception;

  Token next() throws Exception;

  void close() throws Exception;
}
