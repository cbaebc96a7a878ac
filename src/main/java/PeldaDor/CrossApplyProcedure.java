package PeldaDor;

/**
 * The engine's call of a table function of a CROSS APPLY with a column list: OUTPARNUM n, P1..Pn
 * naming the output columns, INPARNUM m, the m arguments, then CA with the clause's text.
 */
public class CrossApplyProcedure
{
  public static final String NAME = "SYS_CROSSAPPLY";
  public static final String UNSUPPORTED_MESSAGE = "The CROSS APPLY clause cannot be written as SQL.";
}
