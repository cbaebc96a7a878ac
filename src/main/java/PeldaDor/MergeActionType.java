package PeldaDor;

/**
 * Kind of a WHEN clause of MERGE.
 */
public enum MergeActionType
{
  MERGE_UPDATE, MERGE_INSERT, MERGE_DELETE
}
