package PeldaDor;

/**
 * Rewrites the WHERE of a child-table query for its parent table. A comparison of a parent
 * (source) column is kept, under the parent's column name; a comparison of a part of the
 * collection column cannot be sent to the source and is left out, so an AND keeps its other side
 * and an OR with such a side is left out whole. The result is null when nothing is left.
 */
class DataModelEvaluator implements Visitor
{
  private final ColumnLookup columns;
  private Condition result;

  public DataModelEvaluator(ColumnDescriptor[] columns)
  {
    this.columns = new ColumnLookup(columns);
  }

  public Condition getResult()
  {
    return this.result;
  }

  @Override
  public void visitCondition(Condition condition)
  {
    this.result = rewrite(condition);
  }

  @Override
  public void visitTable(TableReference node)
  {
  }

  @Override
  public void visitStatement(Statement node)
  {
  }

  @Override
  public void visitColumn(ColumnReferenceItem ref)
  {
  }

  @Override
  public void visitValue(ValueExpression ref)
  {
  }

  private Condition rewrite(Expression e)
  {
    if (e instanceof LogicalCondition) {
      LogicalCondition range = (LogicalCondition) e;
      Condition left = rewrite(range.getLeft());
      Condition right = rewrite(range.getRight());
      if (range.getOperator() == LogicalOperator.And && (left == null || right == null))
        return left == null ? right : left;
      return left == null || right == null ? null : new LogicalCondition(left, range.getOperator(), right);
    }
    if (e instanceof OperatorExpression && ((OperatorExpression) e).getLeft() instanceof ColumnReferenceItem) {
      OperatorExpression comparison = (OperatorExpression) e;
      ColumnDescriptor column = this.columns.find(((ColumnReferenceItem) comparison.getLeft()).getName());
      if (column == null || !column.isSourceColumn())
        return null;
      return new OperatorExpression(new ColumnExpression(column.getProperty("__SOURCE_COLUMN_NAME_OF_RELATIONAL_DATAMODEL")),
          comparison.getOperator(), comparison.getQuantifier(), comparison.getRight(), comparison.getEscape());
    }
    return null;
  }
}
