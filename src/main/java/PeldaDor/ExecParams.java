package PeldaDor;

/**
 * The parameters of an EXEC statement, named (@name = value) or by position.
 */
public class ExecParams
{
  private final ItemList parameters;

  public ExecParams(ItemList parameters)
  {
    this.parameters = parameters;
  }

  public ItemList getParameters()
  {
    return parameters;
  }
}
