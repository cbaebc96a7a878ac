package PeldaDor;

/**
 * Filters of select lists.
 */
public final class ColumnFilters
{
  private ColumnFilters()
  {
  }

  /**
   * Removes, in place, the items that are not plain table columns: computed expressions and items
   * that are no column.
   */
  public static void retainColumns(ItemList<ColumnReferenceItem> items)
  {
    items.removeIf(item -> !item.isColumn() || item instanceof ExpressionMarker);
  }
}
