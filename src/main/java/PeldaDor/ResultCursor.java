package PeldaDor;

/**
 * Reader that steps through the tokens of a text.
 */
public interface ResultCursor
{
  boolean hasNext();

  Token getCurrent() throws Exception;

  Token getFirst() throws Exception;

  void close() throws Exception;
}
