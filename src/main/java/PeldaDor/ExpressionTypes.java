package PeldaDor;

/**
 * Tests of the kind of an expression.
 */
public final class ExpressionTypes
{
  private ExpressionTypes()
  {
  }

  public static boolean isFunctionColumn(ColumnReferenceItem item)
  {
    return item instanceof FunctionColumn;
  }
}
