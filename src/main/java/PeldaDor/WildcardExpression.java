package PeldaDor;

/**
 * "*" in a select list, or "t.*" for the table t.
 */
public class WildcardExpression extends ColumnReferenceItem
{
  public WildcardExpression()
  {
    this(null);
  }

  public WildcardExpression(TableReference table)
  {
    super(table, "*", null, false);
  }
}
