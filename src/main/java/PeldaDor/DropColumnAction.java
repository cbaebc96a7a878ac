package PeldaDor;

/**
 * DROP COLUMN [IF EXISTS] name, ...: the definitions hold only the names.
 */
public class DropColumnAction extends TableAlterAction
{
  public DropColumnAction(ItemList<ColumnDefinition> columns, boolean ifExists)
  {
    super(ActionKind.DROP_COLUMN, columns, ifExists);
  }
}
