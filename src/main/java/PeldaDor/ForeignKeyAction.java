/*
 * Holds the two column lists and the referenced table of a foreign key clause; the fields are
 * final and only the constructor sets them.
 */
package PeldaDor;

/**
 * ADD FOREIGN KEY (columns) REFERENCES table (columns).
 */
public class ForeignKeyAction extends TableAlterAction
{
  private final ItemList<ColumnReferenceItem> sourceColumns;
  private final TableReference table;
  private final ItemList<ColumnReferenceItem> targetColumns;

  public ForeignKeyAction(ItemList<ColumnReferenceItem> sourceColumns, TableReference table, ItemList<ColumnReferenceItem> targetColumns)
  {
    // The kind passed to the base class identifies the action, and the other two base arguments
    // are always null and false.
    super(ActionKind.FOREIGN_KEY, null, false);
    this.sourceColumns = sourceColumns;
    this.table = table;
    this.targetColumns = targetColumns;
  }

  public ItemList<ColumnReferenceItem> getSourceColumns()
  {
    return this.sourceColumns;
  }

  public TableReference getTable()
  {
    return this.table;
  }

  public ItemList<ColumnReferenceItem> getTargetColumns()
  {
    return this.targetColumns;
  }
}
