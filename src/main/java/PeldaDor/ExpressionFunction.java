package PeldaDor;

/**
 * A formatter of the script engine: it takes the argument texts and their type names and gives
 * the result as text.
 */
public interface ExpressionFunction
{
  String evaluate(String[] args, String[] types) throws FunctionException;
}
