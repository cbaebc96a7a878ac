package PeldaDor;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

/**
 * A result over rows kept in memory; a column's value is the row's value under the column's
 * name. Text values are converted to the type asked of getValue().
 */
public class ListResultSet implements ExecResult
{
  private final ColumnDescriptor[] columns;
  private final List<RowMap> rows;
  private int position = -1;
  private int returned;
  private int maxRows;
  private RowFilter filter;

  /**
   * Rows made with the given settings; reading them needs only the columns.
   */
  public ListResultSet(ColumnDescriptor[] columns, List rows, ConnectionSettings settings)
  {
    this.columns = columns;
    this.rows = rows;
  }

  /**
   * Rows answering the statement; reading them needs only the columns.
   */
  public ListResultSet(Statement statement, List rows, ColumnDescriptor[] columns)
  {
    this(columns, rows, (ConnectionSettings) null);
  }

  @Override
  public boolean next() throws Exception
  {
    if (this.maxRows > 0 && this.returned >= this.maxRows)
      return false;
    while (++this.position < this.rows.size())
      if (this.filter == null || this.filter.accept(this)) {
        this.returned++;
        return true;
      }
    return false;
  }

  @Override
  public boolean isBeforeFirst()
  {
    return this.position < 0 && !this.rows.isEmpty();
  }

  @Override
  public boolean isNullAt(int columnIndex) throws Exception
  {
    return getObject(columnIndex) == null;
  }

  @Override
  public ColumnDescriptor[] getColumns()
  {
    return this.columns;
  }

  @Override
  public Object getObject(int columnIndex) throws Exception
  {
    return this.rows.get(this.position).getValue(this.columns[columnIndex].getName());
  }

  @Override
  public Object getValue(int columnIndex, int sqlType) throws Exception
  {
    Object value = getObject(columnIndex);
    if (!(value instanceof String))
      return value;
    String text = (String) value;
    switch (sqlType) {
      case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT:
        return Integer.valueOf(text.trim());
      case Types.BIGINT:
        return Long.valueOf(text.trim());
      case Types.BIT: case Types.BOOLEAN:
        return Boolean.valueOf(text.trim());
      case Types.TIMESTAMP:
        return Timestamp.valueOf(text.trim());
      default:
        return text;
    }
  }

  @Override
  public int getColumnCount()
  {
    return this.columns.length;
  }

  @Override
  public int getUpdateCount()
  {
    return -1;
  }

  @Override
  public void applyFilter(RowFilter filter)
  {
    this.filter = filter;
  }

  @Override
  public void setMaxRows(int maxRows)
  {
    this.maxRows = maxRows;
  }

  @Override
  public void close()
  {
  }
}
