/*
 * Wraps a select statement so it can stand where a condition is expected. It computes no result
 * itself: isNull and evaluateBoolean return false and both value getters return SQL null, so the
 * select is reached only through getExpression, and visitors receive the wrapper through
 * visitCondition. clone copies the wrapped select as well.
 */
package PeldaDor;

/**
 * Condition that wraps a select statement.
 */
public final class SubqueryExpression extends Condition
{
  private final SelectStatement expression;

  public SubqueryExpression(SelectStatement expression)
  {
    this.expression = expression;
  }

  @Override
  public void accept(Visitor visitor) throws Exception
  {
    visitor.visitCondition(this);
  }

  @Override
  public boolean isNull()
  {
    return false;
  }

  @Override
  public boolean evaluateBoolean(boolean skipCache)
  {
    return false;
  }

  @Override
  public SqlValue getValue()
  {
    return SqlValue.getNull();
  }

  @Override
  public SqlValue getValueFor(boolean updateParent)
  {
    return SqlValue.getNull();
  }

  public SelectStatement getExpression()
  {
    return expression;
  }
  
  @Override
  public Object clone()
  {
    SelectStatement statement;
  
    // A null select stays null in the copy; otherwise the copy gets its own clone of it.
    if(this.expression != null)
      statement = (SelectStatement) this.expression.clone();
    else
      statement = null;
    
    return new SubqueryExpression(statement);
  }
}
