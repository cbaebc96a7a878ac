package PeldaDor;

/**
 * ALTER COLUMN definition: the column gets the definition's type.
 */
public class AlterColumnAction extends TableAlterAction
{
  public AlterColumnAction(ItemList<ColumnDefinition> columns)
  {
    super(ActionKind.ALTER_COLUMN, columns, false);
  }
}
