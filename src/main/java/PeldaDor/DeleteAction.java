package PeldaDor;

/**
 * WHEN MATCHED THEN DELETE.
 */
public class DeleteAction extends MergeAction
{
  @Override
  public MergeActionType getType()
  {
    return MergeActionType.MERGE_DELETE;
  }
}
