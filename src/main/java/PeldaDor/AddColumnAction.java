package PeldaDor;

/**
 * ADD [COLUMN] [IF NOT EXISTS] definition, or ADD (definition, ...).
 */
public class AddColumnAction extends TableAlterAction
{
  private final boolean columnKeyword;

  public AddColumnAction(ItemList<ColumnDefinition> columns, boolean columnKeyword, boolean ifNotExists)
  {
    super(ActionKind.ADD_COLUMN, columns, ifNotExists);
    this.columnKeyword = columnKeyword;
  }

  public boolean hasColumnKeyword()
  {
    return this.columnKeyword;
  }
}
