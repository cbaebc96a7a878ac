package PeldaDor;

/**
 * Context in which evaluation nodes run, and functions they call; it gives the operations on
 * values.
 */
public class ExpressionContext implements EvaluationContext
{
  private final ValueOperations operations = new ValueOperations();

  public ValueOperations getOperations()
  {
    return this.operations;
  }
}
