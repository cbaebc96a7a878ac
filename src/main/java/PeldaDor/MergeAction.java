package PeldaDor;

/**
 * The action of a WHEN clause of MERGE.
 */
public abstract class MergeAction
{
  public abstract MergeActionType getType();
}
