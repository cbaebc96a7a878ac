package PeldaDor;

/**
 * The columns and value rows of an INSERT or UPSERT.
 */
public interface InsertSpec
{
  ItemList<ColumnReferenceItem> getColumns();

  ItemList<Expression[]> getRows();
}
