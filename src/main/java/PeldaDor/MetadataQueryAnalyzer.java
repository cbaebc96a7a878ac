/*
 * Walks a SELECT's WHERE through AND nodes only and records the bound values compared by equality
 * with TABLE_NAME and TABLE_SCHEMA of one table, for the getters to read afterwards. The fields
 * are never reset, so each later visited statement adds to or overwrites what earlier ones found.
 */
package PeldaDor;

/**
 * Finds a metadata query: a SELECT whose WHERE compares both TABLE_NAME and TABLE_SCHEMA of one
 * table with a value, as in "WHERE t.TABLE_NAME = 'x' AND t.TABLE_SCHEMA = 'y'".
 */
public class MetadataQueryAnalyzer implements Visitor
{
  private SqlValue tableNameValue;
  private SqlValue schemaValue;
  private TableReference tableRef;

  public boolean isMetadataQuery()
  {
    // Both columns must be found; a WHERE comparing only TABLE_NAME does not count as a metadata
    // query.
    return this.tableNameValue != null && this.schemaValue != null;
  }

  public SqlValue getTableNameValue()
  {
    return this.tableNameValue;
  }

  public SqlValue getSchemaValue()
  {
    return this.schemaValue;
  }

  /**
   * The table whose columns are compared.
   */
  public TableReference getTableRef()
  {
    return this.tableRef;
  }

  @Override
  public void visitStatement(Statement node)
  {
    if (node instanceof SelectStatement)
      collect(((SelectStatement) node).getWhere());
  }

  private void collect(Expression condition)
  {
    if (condition instanceof LogicalCondition && ((LogicalCondition) condition).getOperator() == LogicalOperator.And) {
      collect(((LogicalCondition) condition).getLeft());
      collect(((LogicalCondition) condition).getRight());
    } else if (condition instanceof OperatorExpression) {
      OperatorExpression op = (OperatorExpression) condition;
      if (op.getOperator() != ComparisonOperator.EQUAL || !(op.getLeft() instanceof ColumnExpression) || !(op.getRight() instanceof BoundValue))
        return;
      ColumnExpression column = (ColumnExpression) op.getLeft();
      // Unqualified columns are skipped, and so are comparisons on a second table: in
      // t.TABLE_NAME='x' AND u.TABLE_SCHEMA='y', u's comparison is ignored.
      if (column.getTable() == null || (this.tableRef != null && !this.tableRef.equals(column.getTable())))
        return;
      if (StringUtil.equalsIgnoreCase("TABLE_NAME", column.getName()))
        this.tableNameValue = op.getRight().getValue();
      else if (StringUtil.equalsIgnoreCase("TABLE_SCHEMA", column.getName()))
        this.schemaValue = op.getRight().getValue();
      else
        return;
      // Only a matched column fixes the table, so the first such comparison decides the table;
      // comparing the same column again overwrites its value.
      this.tableRef = column.getTable();
    }
  }

  @Override
  public void visitTable(TableReference node)
  {
  }

  @Override
  public void visitColumn(ColumnReferenceItem ref)
  {
  }

  @Override
  public void visitCondition(Condition ref)
  {
  }

  @Override
  public void visitValue(ValueExpression ref)
  {
  }
}
