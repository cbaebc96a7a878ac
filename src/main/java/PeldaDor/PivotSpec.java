package PeldaDor;

/**
 * The PIVOT or UNPIVOT clause of a table reference: its type, the aggregated (value) column, the
 * FOR column, the IN values and the name of the source.
 */
public class PivotSpec
{
  private final PivotType type;
  private final ColumnReferenceItem valueColumn;
  private final ColumnReferenceItem forColumn;
  private final Expression[] inValues;
  private final String name;

  public PivotSpec(PivotType type, ColumnReferenceItem valueColumn, ColumnReferenceItem forColumn, Expression[] inValues, String name)
  {
    this.type = type;
    this.valueColumn = valueColumn;
    this.forColumn = forColumn;
    this.inValues = inValues;
    this.name = name;
  }

  public PivotType getType()
  {
    return this.type;
  }

  public ColumnReferenceItem getValueColumn()
  {
    return this.valueColumn;
  }

  public ColumnReferenceItem getForColumn()
  {
    return this.forColumn;
  }

  public Expression[] getInValues()
  {
    return this.inValues;
  }

  public String getName()
  {
    return this.name;
  }
}
