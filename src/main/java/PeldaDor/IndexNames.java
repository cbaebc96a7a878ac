package PeldaDor;

/**
 * Names of the indexes that metadata reports.
 */
final class IndexNames
{
  /**
   * The primary key index of the key column's table: "PK_" and the table name.
   */
  public static String indexNameFor(ColumnDescriptor keyColumn)
  {
    return "PK_" + keyColumn.getTableName();
  }
}
