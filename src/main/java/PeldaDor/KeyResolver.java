package PeldaDor;

/**
 * A connection service: the columns that identify the rows an UPDATE or DELETE changes, which
 * are the key columns of its table.
 */
public class KeyResolver
{
  public ItemList<ColumnReferenceItem> resolveKeyColumns(DriverConnectionBase session, MetadataSource metadata, Statement stmt) throws Exception
  {
    ItemList<ColumnReferenceItem> keys = new ItemList<ColumnReferenceItem>();
    TableReference table = stmt == null ? null : stmt.getTable();
    ColumnDescriptor[] columns = table == null ? null : metadata.getColumns(table.getCatalog(), table.getSchema(), table.getName());
    for (int i = 0; columns != null && i < columns.length; i++)
      if (columns[i].isKey()) keys.add(new ColumnExpression(columns[i].getName()));
    return keys;
  }
}
