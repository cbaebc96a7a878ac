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

  public WildcardExpression(QualifiedName2 table)
  {
    super(table, "*", null, false);
  }
}
