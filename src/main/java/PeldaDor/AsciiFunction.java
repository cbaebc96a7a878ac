/*
 * Returns, as decimal text, the UTF-16 code of the first argument's first character; a missing,
 * null or empty first argument gives "0".
 */
package PeldaDor;

public class AsciiFunction extends ScalarFunction
  implements ExpressionFunction
{
  @Override
  public String evaluate(String[] args)
    throws FunctionException
  {
    if ((args.length > 0) && (args[0] != null) && (args[0].length() > 0)) {
      char first = args[0].charAt(0);
      return (int)first + "";
    }

    return "0";
  }
}
