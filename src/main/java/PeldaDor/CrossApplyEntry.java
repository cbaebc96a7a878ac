package PeldaDor;

/**
 * A CROSS APPLY of a table function: the function, the alias its columns are qualified with, the
 * columns it gives and the next CROSS APPLY of the chain.
 */
public class CrossApplyEntry
{
  private final FunctionColumn function;
  private final String alias;
  private final ItemList<ColumnDefinition> columns;
  private final CrossApplyEntry next;

  public CrossApplyEntry(FunctionColumn function, String alias, ItemList<ColumnDefinition> columns, CrossApplyEntry next)
  {
    this.function = function;
    this.alias = alias;
    this.columns = columns;
    this.next = next;
  }

  public FunctionColumn getFunction()
  {
    return this.function;
  }

  public String getAlias()
  {
    return this.alias;
  }

  public ItemList<ColumnDefinition> getColumns()
  {
    return this.columns;
  }

  public CrossApplyEntry getNext()
  {
    return this.next;
  }

  /**
   * The table the columns are qualified with: the alias.
   */
  public TableReference getSource()
  {
    return TableReference.builder(this.alias).withAlias(this.alias).build();
  }
}
