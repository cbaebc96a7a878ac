/*
 * Holds the old and the new column expression of a column rename, with RENAME_COLUMN as the fixed
 * kind.
 */
package PeldaDor;

/**
 * RENAME COLUMN old TO new.
 */
public class RenameColumnAction extends TableAlterAction
{
  private final ColumnExpression oldColumn;
  private final ColumnExpression newColumn;

  public RenameColumnAction(ColumnExpression oldColumn, ColumnExpression newColumn)
  {
    // Besides the kind, the base class always receives null and false here.
    super(ActionKind.RENAME_COLUMN, null, false);
    this.oldColumn = oldColumn;
    this.newColumn = newColumn;
  }

  public ColumnExpression getOldColumn()
  {
    return this.oldColumn;
  }

  public ColumnExpression getNewColumn()
  {
    return this.newColumn;
  }
}
