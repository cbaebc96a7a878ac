package PeldaDor;

/**
 * Result of an executed statement, read row by row. Column indexes start at 0. A statement that
 * changes rows gives no columns and its update count; a query gives -1 as update count.
 */
public interface ExecResult
{
  boolean next() throws Exception;

  /**
   * True while the cursor stands before the first row of a result that has rows.
   */
  boolean isBeforeFirst() throws Exception;

  boolean isNullAt(int columnIndex) throws Exception;

  ColumnDescriptor[] getColumns() throws Exception;

  Object getObject(int columnIndex) throws Exception;

  /**
   * The value of a column of the current row converted to the JDBC type sqlType.
   */
  Object getValue(int columnIndex, int sqlType) throws Exception;

  int getColumnCount();

  int getUpdateCount() throws Exception;

  void applyFilter(RowFilter filter);

  /**
   * Limits the rows that next() returns; 0 or less means no limit.
   */
  void setMaxRows(int maxRows) throws Exception;

  void close() throws Exception;
}
