package PeldaDor;

/**
 * Context in which evaluation nodes run; it gives the operations on values.
 */
public class ExecutionContext2
{
  private final ValueOperations operations = new ValueOperations();

  public ValueOperations getOperations()
  {
    return this.operations;
  }
}
