package PeldaDor;

/**
 * Base of the script formatters. A formatter overrides evaluate(String[]) when it works on its
 * arguments alone, or evaluate(String, String[]) when it is applied to a value (the first
 * argument) with the others as its parameters. The argument types are not used.
 */
public abstract class ScalarFunction implements ExpressionFunction
{
  public String evaluate(String[] args, String[] types) throws FunctionException
  {
    return evaluate(args);
  }

  public String evaluate(String[] args) throws FunctionException
  {
    return evaluate(args.length > 0 ? args[0] : null, java.util.Arrays.copyOfRange(args, Math.min(1, args.length), args.length));
  }

  // A formatter that overrides neither method leaves the value as it is.
  public String evaluate(String value, String[] args) throws FunctionException
  {
    return value;
  }
}
