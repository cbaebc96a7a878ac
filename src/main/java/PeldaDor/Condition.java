package PeldaDor;

/**
 * Expression that is a search condition (WHERE, ON, HAVING).
 */
public abstract class Condition extends Expression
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

  public NullValue getValueFor(boolean updateParent)
  {
    return getValue();
  }
}
