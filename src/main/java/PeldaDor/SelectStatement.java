package PeldaDor;

/**
 * SELECT statement: select list, FROM table and WHERE condition.
 */
public class SelectStatement extends Statement
{
  private ItemList<ColumnReferenceItem> columns = new ItemList<ColumnReferenceItem>();
  private QualifiedName2 from;
  private ConditionExpression where;

  public ItemList<ColumnReferenceItem> getColumns()
  {
    return this.columns;
  }

  public void setColumns(ItemList<ColumnReferenceItem> columns)
  {
    this.columns = columns;
  }

  public QualifiedName2 getFrom()
  {
    return this.from;
  }

  public void setFrom(QualifiedName2 from)
  {
    this.from = from;
  }

  public ConditionExpression getWhere()
  {
    return this.where;
  }

  public void setWhere(ConditionExpression where)
  {
    this.where = where;
  }

  /**
   * The copy has its own select list, table and condition.
   */
  @Override
  protected void copyFrom(Statement statement)
  {
    super.copyFrom(statement);
    SelectStatement other = (SelectStatement) statement;
    this.columns = new ItemList<ColumnReferenceItem>();
    for (ColumnReferenceItem column : other.columns)
      this.columns.add((ColumnReferenceItem) column.clone());
    this.from = other.from == null ? null : (QualifiedName2) other.from.clone();
    this.where = other.where == null ? null : (ConditionExpression) other.where.clone();
  }

  @Override
  public Object clone()
  {
    SelectStatement copy = new SelectStatement();
    copy.copyFrom(this);
    return copy;
  }
}
