package PeldaDor;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A table of the driver itself, such as sys_sqlinfo, answered from the connection instead of the
 * source. A subclass assigns columnMeta in defineColumns() before calling super.defineColumns(),
 * and makes its rows in listRows().
 */
abstract class SystemTable
{
  protected ColumnDescriptor[] columnMeta;
  protected final String tableName;

  public SystemTable(String tableName) throws Exception
  {
    this.tableName = tableName;
    defineColumns();
  }

  /**
   * A table that assigned no columns has none.
   */
  public void defineColumns() throws Exception
  {
    if (this.columnMeta == null)
      this.columnMeta = new ColumnDescriptor[0];
  }

  /**
   * The rows of the table for the statement, with its parameters.
   */
  public abstract List<RowMap> listRows(Session session, SelectStatement statement, BindParams params) throws Exception;

  /**
   * A text column of this table at the given position; size is the longest value it reports.
   */
  protected ColumnDescriptor createColumn(int index, String name, int size)
  {
    ColumnDescriptor column = new ColumnDescriptor(name, Types.VARCHAR);
    column.tableName = this.tableName;
    column.precision = size;
    return column;
  }

  /**
   * The columns named in the comma-separated list, in table order; all of them when names is
   * null.
   */
  protected ColumnDescriptor[] selectColumns(ColumnDescriptor[] columns, String names)
  {
    if (names == null)
      return columns;
    List<ColumnDescriptor> selected = new ArrayList<ColumnDescriptor>();
    for (ColumnDescriptor column : columns)
      for (String name : StringUtil.split(names, ','))
        if (name.trim().equalsIgnoreCase(column.getName()))
          selected.add(column);
    return selected.toArray(new ColumnDescriptor[selected.size()]);
  }

  /**
   * Column name to position, for the rows of these columns.
   */
  protected HashMap indexColumns(ColumnDescriptor[] columns)
  {
    HashMap index = new HashMap();
    for (int i = 0; i < columns.length; i++)
      index.put(columns[i].getName(), i);
    return index;
  }

  /**
   * The value that the statement's WHERE requires of the column with "column = value", in a lone
   * comparison or one ANDed with others; a parameter gives its bound value. Null when the column
   * is not filtered that way.
   */
  protected String getFilterValue(SelectStatement statement, String column, BindParams params)
  {
    return findValue(statement.getWhere(), column, params);
  }

  static String findValue(Expression condition, String column, BindParams params)
  {
    if (condition instanceof LogicalCondition && ((LogicalCondition) condition).getOperator() == LogicalOperator.And) {
      String value = findValue(((LogicalCondition) condition).getLeft(), column, params);
      return value != null ? value : findValue(((LogicalCondition) condition).getRight(), column, params);
    }
    if (!(condition instanceof OperatorExpression))
      return null;
    OperatorExpression comparison = (OperatorExpression) condition;
    if (comparison.getOperator() != ComparisonOperator.EQUAL || !(comparison.getLeft() instanceof ColumnReferenceItem)
        || !column.equalsIgnoreCase(((ColumnReferenceItem) comparison.getLeft()).getName()))
      return null;
    Expression right = comparison.getRight();
    BindParam param = right instanceof BoundValue && ((BoundValue) right).isParameter() ? BindParamLookup.find(params, ((BoundValue) right).getParameterName()) : null;
    if (param != null)
      return param.getValue() == null ? null : param.getValue().toString();
    // A parameter that params do not name holds its value (in a part of a query the engine reads).
    return right == null ? null : right.getValue().toText(null);
  }
}
