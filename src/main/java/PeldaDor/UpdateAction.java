package PeldaDor;

/**
 * WHEN MATCHED THEN UPDATE SET column = value, ...: each assignment is a ColumnExpression whose
 * expression is the value.
 */
public class UpdateAction extends MergeAction
{
  private final ItemList<ColumnReferenceItem> assignments;

  public UpdateAction(ItemList<ColumnReferenceItem> assignments)
  {
    this.assignments = assignments;
  }

  public ItemList<ColumnReferenceItem> getAssignments()
  {
    return this.assignments;
  }

  @Override
  public MergeActionType getType()
  {
    return MergeActionType.MERGE_UPDATE;
  }
}
