package PeldaDor;

/**
 * A result whose columns are columns of another result, or expressions evaluated on its current
 * row.
 */
public class ProjectedResult extends ForwardingCursor
{
  private final int[] indexes;
  private final EvaluationNode[] nodes;
  private final ColumnDescriptor[] columns;
  private final ExpressionContext context = new ExpressionContext();
  private int maxRows;
  private int read;

  /**
   * Column i is column indexes[i] of the rows, or nodes[i] where that index is -1.
   */
  public ProjectedResult(ExecResult rows, int[] indexes, EvaluationNode[] nodes, ColumnDescriptor[] columns)
  {
    super(rows);
    this.indexes = indexes;
    this.nodes = nodes;
    this.columns = columns;
  }

  @Override
  public boolean next() throws Exception
  {
    if (maxRows > 0 && read >= maxRows) return false;
    if (!super.next()) return false;
    read++;
    return true;
  }

  @Override
  public ColumnDescriptor[] getColumns()
  {
    return columns;
  }

  @Override
  public int getColumnCount()
  {
    return columns.length;
  }

  @Override
  public Object getObject(int index) throws Exception
  {
    return indexes[index] >= 0 ? delegate.getObject(indexes[index]) : nodes[index].evaluate(context, delegate);
  }

  @Override
  public boolean isNullAt(int index) throws Exception
  {
    return getObject(index) == null;
  }

  @Override
  public Object getValue(int index, int sqlType) throws Exception
  {
    return TypeConverter.convert(getObject(index), sqlType);
  }

  @Override
  public void setMaxRows(int maxRows)
  {
    this.maxRows = maxRows;
  }
}
