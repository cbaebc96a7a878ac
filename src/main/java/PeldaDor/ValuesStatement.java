package PeldaDor;

/**
 * Rows of an INSERT: literal rows of expressions with the bound values among them, or a SELECT that
 * gives the rows.
 */
public class ValuesStatement extends Statement implements InsertSpec
{
  private ItemList<Expression[]> values;
  private ItemList<BoundValue> boundValues;
  private SelectStatement select;

  public ValuesStatement(ItemList<Expression[]> values, ItemList<BoundValue> boundValues, SelectStatement select)
  {
    this.values = values;
    this.boundValues = boundValues;
    this.select = select;
  }

  public ItemList<Expression[]> getRows()
  {
    return this.values;
  }

  public void setRows(ItemList<Expression[]> values)
  {
    this.values = values;
  }

  public ItemList<BoundValue> getBoundValues()
  {
    return this.boundValues;
  }

  public SelectStatement getSelect()
  {
    return this.select;
  }

  public void setSelect(SelectStatement select)
  {
    this.select = select;
  }

  /**
   * The copy has its own rows and bound value list.
   */
  @Override
  public Object clone()
  {
    ItemList<Expression[]> rows = null;
    if (this.values != null) {
      rows = new ItemList<Expression[]>();
      for (Expression[] row : this.values)
        rows.add(row.clone());
    }
    ItemList<BoundValue> bound = this.boundValues == null ? null : new ItemList<BoundValue>();
    if (bound != null)
      bound.addAll(this.boundValues);
    ValuesStatement copy = new ValuesStatement(rows, bound, this.select == null ? null : (SelectStatement) this.select.clone());
    copy.copyFrom(this);
    return copy;
  }
}
