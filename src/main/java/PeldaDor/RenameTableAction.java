package PeldaDor;

/**
 * RENAME TO table.
 */
public class RenameTableAction extends TableAlterAction
{
  private QualifiedName2 table;

  public RenameTableAction(QualifiedName2 table)
  {
    super(ActionKind.RENAME_TABLE, null, false);
    this.table = table;
  }

  public QualifiedName2 getTable()
  {
    return this.table;
  }

  public void setTable(QualifiedName2 table)
  {
    this.table = table;
  }
}
