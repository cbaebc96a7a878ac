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

  public ColumnExpression(QualifiedName2 table, String name)
  {
    this(table, name, null);
  }

  public ColumnExpression(QualifiedName2 table, String name, String alias)
  {
    super(table, name, alias, alias != null);
    this.expression = null;
  }

  public ColumnExpression(String name, Expression expression)
  {
    super(name, null, false);
    this.expression = expression;
  }

  @Override
  public Expression getExpression()
  {
    return this.expression;
  }
}
