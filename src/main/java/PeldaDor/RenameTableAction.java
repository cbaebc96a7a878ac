/*
 * Holds the target table of a table rename; unlike the column form, setTable can replace it after
 * construction.
 */
package PeldaDor;

/**
 * RENAME TO table.
 */
public class RenameTableAction extends TableAlterAction
{
  private TableReference table;

  public RenameTableAction(TableReference table)
  {
    super(ActionKind.RENAME_TABLE, null, false);
    this.table = table;
  }

  public TableReference getTable()
  {
    return this.table;
  }

  public void setTable(TableReference table)
  {
    this.table = table;
  }
}
