package PeldaDor;

/**
 * The table functions the engine runs itself.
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
}
