package PeldaDor;

/**
 * An ALTER TABLE action: its kind, the column definitions it adds, changes or drops (empty for the
 * others) and whether it was written with IF [NOT] EXISTS.
 */
public abstract class TableAlterAction extends AlterAction
{
  private final ActionKind kind;
  private ItemList<ColumnDefinition> columns;
  private final boolean ifExists;

  protected TableAlterAction(ActionKind kind, ItemList<ColumnDefinition> columns, boolean ifExists)
  {
    this.kind = kind;
    this.columns = columns == null ? new ItemList<ColumnDefinition>() : columns;
    this.ifExists = ifExists;
  }

  public ActionKind getKind()
  {
    return this.kind;
  }

  public ItemList<ColumnDefinition> getColumns()
  {
    return this.columns;
  }

  public void setColumns(ItemList<ColumnDefinition> columns)
  {
    this.columns = columns;
  }

  public boolean isIfExists()
  {
    return this.ifExists;
  }
}
