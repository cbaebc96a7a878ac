package PeldaDor;

/**
 * Parsed SQL statement.
 */
public abstract class Statement implements Cloneable
{
  public void accept(Visitor visitor) throws Exception
  {
    visitor.visitStatement(this);
  }

  /**
   * Copies the state of another statement of the same kind into this one.
   */
  protected void copyFrom(Statement statement)
  {
  }

  @Override
  public abstract Object clone();
}
