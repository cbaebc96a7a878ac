/*
 * Evaluates SUBSTRING with a 1-based start and an optional length, returning null for a null
 * string.
 */
package PeldaDor;

import java.sql.Types;

public class SubstringFunction extends BuiltinFunction {

  public SubstringFunction()
  {
    super("SUBSTRING",
          Types.VARCHAR,
          2,
          3);
  }

  @Override
  public Object evaluate(EvaluationContext ec, Object[] args) throws Exception
  {
    checkArgs(args);
    if (isNull(args[0])) return null;
    String str = ValueConverter.asString(args[0], (String)null);
    // Start becomes 0-based and is clamped at 0: SUBSTRING('hello', 0, 2) turns start into -1,
    // then 0, and returns 'he'.
    int start = ValueConverter.asInt(args[1], 0) - 1;
    if (start < 0) start = 0;
    if (start >= str.length()) return "";
    
    int len  = str.length()-start;
    if (args.length > 2) len = ValueConverter.asInt(args[2], 0);
    if (len < 0) throw ErrorFactory.create("Function", ErrorFactory.message("You must specify a positive number for the length."), new Object[0]);

    // The end is capped at the string length: SUBSTRING('hello', 4, 10) gives start 3 and end
    // min(5, 13) = 5, so the result is 'lo'.
    return str.substring(start, Math.min(str.length(), start+len));
  }

}
