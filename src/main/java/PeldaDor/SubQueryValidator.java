package PeldaDor;

/**
 * Checks the select list of a subquery that is to be unnested into a join.
 */
public final class SubQueryValidator
{
  private SubQueryValidator()
  {
  }

  /**
   * True when the list holds an item that a join cannot take over: an aggregate or an empty list.
   * Callers unnest only when this is false.
   */
  public static boolean isUnsupported(ItemList<ColumnReferenceItem> selectList)
  {
    if (selectList == null || selectList.isEmpty())
      return true;
    for (ColumnReferenceItem item : selectList) {
      if (item.isAggregate() || item instanceof FunctionColumn && SqlHelper.isAggregateFunction(item.getName()))
        return true;
    }
    return false;
  }
}
