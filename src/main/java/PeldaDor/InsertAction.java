package PeldaDor;

/**
 * WHEN NOT MATCHED THEN INSERT (columns) VALUES (values): each column is a ColumnExpression whose
 * expression is its value.
 */
public class InsertAction extends MergeAction
{
  private final ItemList<ColumnReferenceItem> values;

  public InsertAction(ItemList<ColumnReferenceItem> values)
  {
    this.values = values;
  }

  public ItemList<ColumnReferenceItem> getValues()
  {
    return this.values;
  }

  @Override
  public MergeActionType getType()
  {
    return MergeActionType.MERGE_INSERT;
  }
}
