package PeldaDor;

/**
 * The engine's call of a table function given whole, as the single argument, in a CROSS APPLY
 * without a column list.
 */
public class TableFunctionCall
{
  public static final String NAME = "SYS_TABLEFUNCTION";
}
