package PeldaDor;

/**
 * Statement that defines a table that the driver keeps itself, with its columns and bound values.
 */
public class VirtualStatement extends Statement
{
  private ItemList boundValues = new ItemList();

  public VirtualStatement(TableReference table)
  {
    setTable(table);
  }

  public ItemList getBoundValues()
  {
    return this.boundValues;
  }

  public void setBoundValues(ItemList boundValues)
  {
    this.boundValues = boundValues;
  }

  @Override
  public Object clone()
  {
    VirtualStatement copy = new VirtualStatement(getTable());
    copy.copyFrom(this);
    copy.boundValues = new ItemList();
    copy.boundValues.addAll(this.boundValues);
    return copy;
  }
}
