package PeldaDor;

/**
 * How the tokenizer reads a text: the characters that open a quoted name.
 */
public class CursorOptions
{
  public String nameQuotes = "\"[`";
}
