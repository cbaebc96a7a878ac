package PeldaDor;

/**
 * Expression that is a search condition (WHERE, ON, HAVING). It is a value too: a scalar subquery
 * (SubqueryExpression) is a select item as an AliasedExpression.
 */
public abstract class Condition extends ValueExpression
{
  @Override
  public void accept(Visitor visitor) throws Exception
  {
    visitor.visitCondition(this);
  }

  /**
   * A condition that is not evaluated locally gives false.
   */
  public boolean evaluateBoolean(boolean skipCache)
  {
    return false;
  }

  public SqlValue getValueFor(boolean updateParent)
  {
    return getValue();
  }
}
