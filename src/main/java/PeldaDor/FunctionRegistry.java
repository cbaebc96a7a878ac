package PeldaDor;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The table functions the engine runs itself: STRING_SPLIT(text, separator) gives a row with
 * each part of the text (column value).
 */
public class FunctionRegistry
{
  /**
   * A table function whose columns a CROSS APPLY must list: every one the engine does not run.
   */
  public static boolean requiresWithClause(String name)
  {
    return !StringUtil.equalsIgnoreCase(name, "STRING_SPLIT");
  }

  /**
   * The rows of the table function for the argument values.
   */
  public static List<Object[]> run(String name, Object[] args) throws Exception
  {
    if (requiresWithClause(name))
      throw ErrorFactory.create("The table function {0} is not supported.", name);
    if (args.length != 2)
      throw ErrorFactory.create("The {0} function takes {1} to {2} arguments, not {3}.", name, 2, 2, args.length);
    List<Object[]> rows = new ArrayList<Object[]>();
    if (args[0] != null && args[1] != null)
      for (String part : args[0].toString().split(Pattern.quote(args[1].toString()), -1))
        rows.add(new Object[] { part });
    return rows;
  }
}
