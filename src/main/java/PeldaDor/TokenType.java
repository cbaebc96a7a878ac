package PeldaDor;

/**
 * Kind of a SQL token: a word (keyword or name, quoted or not), a number, a string literal, a
 * parameter marker, a parenthesis, another symbol, or the end of the text.
 */
public enum TokenType
{
  Identifier, Number, String, Parameter, Open, Close, Symbol, End
}
