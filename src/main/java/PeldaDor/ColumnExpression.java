package PeldaDor;

/**
 * Reference to a table column, optionally qualified with its table. With an expression it is the
 * column of an assignment, as in "SET name = expression".
 */
public class ColumnExpression extends ColumnReferenceItem
{
  private final Expression expression;

  public ColumnExpression(String name)
  {
    this(null, name, null);
  }

  public ColumnExpression(String name, String alias)
  {
    this(null, name, alias);
  }

  public ColumnExpression(TableReference table, String name)
  {
    this(table, name, null);
  }

  public ColumnExpression(TableReference table, String name, String alias)
  {
    this(table, name, alias, null);
  }

  public ColumnExpression(String name, Expression expression)
  {
    this(null, name, null, expression);
  }

  public ColumnExpression(TableReference table, String name, String alias, Expression expression)
  {
    super(table, name, alias, alias != null);
    this.expression = expression;
  }

  @Override
  public Expression getExpression()
  {
    return this.expression;
  }

  /**
   * The expression the item stands for: its assigned value, else the column itself.
   */
  public Expression getInnerExpression()
  {
    return this.expression != null ? this.expression : this;
  }
}
