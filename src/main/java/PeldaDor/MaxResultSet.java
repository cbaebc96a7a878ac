/*
 * Passes a result set through unchanged while keeping the largest value seen in one tracked
 * column, named by options.trackedColumn. The constructor finds that column by label or name and
 * takes its SQL type; each successful next() reads the column with that type and folds the value
 * into the running maximum that getMaxValue returns. Every other method forwards to the wrapped
 * result, so the maximum covers only the rows the caller actually advances over.
 */
package PeldaDor;

import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;

public class MaxResultSet
  implements ExecResult
{
  private ColumnOptions options;
  private ExecResult resultSet;
  private ColumnDescriptor[] columns;
  private Object maxValue;
  /**
   * -1 means the tracked column was not found, and next() then records nothing.
   */
  private int columnIndex = -1;

  /**
   * Kept at Types.TIMESTAMP when the tracked column is not found; otherwise replaced by that column's type.
   */
  private int columnType = Types.TIMESTAMP;

  public MaxResultSet(ExecResult resultSet, ColumnOptions options) throws Exception
  {
    this.resultSet = resultSet;
    this.options = options;

    // The index has to be found first, because the type is read from the column at that index.
    findColumnIndex();
    initColumnType();
  }

  @Override
  public boolean isBeforeFirst() throws Exception
  {
    return this.resultSet.isBeforeFirst();
  }

  @Override
  public boolean next() throws Exception
  {
    boolean hasRow = this.resultSet.next();

    // A value is read only after the wrapped cursor has moved onto a row that exists.
    if ((this.columnIndex > -1) && (hasRow)) {
      updateMax(this.resultSet.getValue(this.columnIndex, this.columnType));
    }

    return hasRow;
  }

  @Override
  public boolean isNullAt(int index) throws Exception
  {
    return this.resultSet.isNullAt(index);
  }

  @Override
  public void close() throws Exception
  {
    this.resultSet.close();
  }

  @Override
  public ColumnDescriptor[] getColumns() throws Exception
  {
    // Column metadata is fetched once and reused on later calls.
    if (this.columns == null) {
      this.columns = this.resultSet.getColumns();
    }

    return this.columns;
  }

  @Override
  public Object getObject(int index) throws Exception
  {
    return this.resultSet.getObject(index);
  }

  @Override
  public Object getValue(int index, int type) throws Exception
  {
    return this.resultSet.getValue(index, type);
  }

  @Override
  public int getColumnCount()
  {
    return this.resultSet.getColumnCount();
  }

  @Override
  public int getUpdateCount() throws Exception
  {
    return this.resultSet.getUpdateCount();
  }

  @Override
  public void applyFilter(RowFilter filter)
  {
    this.resultSet.applyFilter(filter);
  }

  @Override
  public void setMaxRows(int maxRows) throws Exception
  {
    this.resultSet.setMaxRows(maxRows);
  }

  public Object getMaxValue()
  {
    return this.maxValue;
  }

  private void initColumnType() throws Exception
  {
    if (this.columnIndex > -1)
      this.columnType = this.resultSet.getColumns()[this.columnIndex].getType();
  }

  private void findColumnIndex() throws Exception
  {
    ColumnDescriptor[] metadata = this.resultSet.getColumns();
    // Stops at the first column matching without case, testing its label before its name, so an
    // earlier column's name wins over a later column's label.
    for (int i = 0; i < metadata.length; i++)
    {
      if ((metadata[i].getLabel() != null) &&
        (StringUtil.equalsIgnoreCase(this.options.trackedColumn, metadata[i].getLabel())))
      {
        this.columnIndex = i;
        break;
      }
      if (StringUtil.equalsIgnoreCase(this.options.trackedColumn, metadata[i].getName()))
      {
        this.columnIndex = i;
        break;
      }
    }
  }

  private void updateMax(Object value) throws FunctionException
  {
    // Null values never change the maximum.
    if (value == null) {
      return;
    }

    // DATE values become DateValue and any Timestamp becomes TimestampValue, which the casts in
    // the comparisons below rely on.
    if (this.columnType == Types.DATE)
      value = DateValue.fromDate((Date)value);
    else if ((value instanceof Timestamp)) {
      value = new TimestampValue((Timestamp)value);
    }

    // The first non-null value becomes the maximum, whatever the column type.
    if (this.maxValue == null) {
      this.maxValue = value;
      return;
    }

    // How values are compared depends on the column type; for types not listed here the first
    // value seen is kept.
    if (this.columnType == Types.TIMESTAMP) {
      if (((TimestampValue)value).compareTo((TimestampValue)this.maxValue) > 0)
        this.maxValue = value;
    }
    else if (this.columnType == Types.DATE) {
      if (((DateValue)value).compareTo((DateValue)this.maxValue) > 0)
        this.maxValue = value;
    }
    else if (this.columnType == Types.BIGINT) {
      if (((Long)value).longValue() > ((Long)this.maxValue).longValue())
        this.maxValue = value;
    }
    else if (this.columnType == Types.INTEGER) {
      if (((Integer)value).intValue() > ((Integer)this.maxValue).intValue())
        this.maxValue = value;
    }
    else if (this.columnType == Types.VARCHAR) {
      // VARCHAR values that are not both "0x" strings must both be numeric and are compared as
      // longs, an unparsable one counting as Long.MIN_VALUE, so "10" beats "9" although text order
      // would not.
      String candidate = (String)value;
      String current = (String)this.maxValue;

      // Hex strings of equal length compare as text, e.g. "0x1F" beats "0x0A"; a candidate of
      // different length never replaces the maximum.
      if ((candidate.startsWith("0x")) && (current.startsWith("0x"))) {
        if ((candidate.length() == current.length()) &&
          (candidate.compareTo(current) > 0))
          this.maxValue = value;
      }
      else if ((StringUtil.isNumeric(candidate)) &&
        (StringUtil.isNumeric(current)) && (StringUtil.parseLong(candidate, Long.MIN_VALUE) >
        StringUtil.parseLong(current, Long.MIN_VALUE)))
        this.maxValue = value;
    }
  }
}
