package PeldaDor;

/**
 * Node of a parsed SQL expression. A node with a constant value gives it through getValue(); the
 * others give SQL NULL.
 */
public abstract class Expression implements Cloneable, ContextNode
{
  public boolean isAggregate()
  {
    return false;
  }

  public SqlValue getValue()
  {
    return SqlValue.getNull();
  }

  /**
   * A literal value (not a parameter).
   */
  public boolean isLiteral()
  {
    return false;
  }

  public boolean isNull()
  {
    return getValue() == SqlValue.getNull();
  }

  /**
   * The type of the node's value.
   */
  public DataType getDataType()
  {
    return getValue().getDataType();
  }

  public void accept(Visitor visitor) throws Exception
  {
  }

  /**
   * Shallow copy: the copy shares its child nodes with the original.
   */
  @Override
  public Object clone()
  {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e);
    }
  }
}
