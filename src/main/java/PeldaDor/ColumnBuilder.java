package PeldaDor;

/**
 * Copies a select item under another alias.
 */
public class ColumnBuilder
{
  private ColumnReferenceItem item;
  private String alias;

  public ColumnBuilder from(ColumnReferenceItem item)
  {
    this.item = item;
    this.alias = item.getAlias();
    return this;
  }

  public ColumnBuilder alias(String alias)
  {
    this.alias = alias;
    return this;
  }

  /**
   * Columns, function calls, items of operators and literals get the alias; other items are copied as
   * they are.
   */
  public ColumnReferenceItem build()
  {
    if (this.item instanceof WrappedExpression)
      return new WrappedExpression(this.alias, (BinaryExpression) this.item.getChild(), this.alias != null);
    if (this.item instanceof LiteralExpression)
      return new LiteralExpression(this.alias, (BoundValue) this.item.getExpression());
    if (this.item instanceof FunctionColumn) {
      FunctionColumn f = (FunctionColumn) this.item;
      return new FunctionColumn(f.getName(), this.alias, f.getArguments(), this.alias != null, f.getBinding(), f.getDistinct());
    }
    if (this.item instanceof ColumnExpression && this.item.getExpression() == null)
      return new ColumnExpression(this.item.getTable(), this.item.getName(), this.alias);
    return (ColumnReferenceItem) this.item.clone();
  }
}
