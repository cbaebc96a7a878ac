package PeldaDor;

/**
 * A data type as written: its name and the numbers in its parentheses.
 */
public class ColumnDefinitionParts
{
  private final String typeName;
  private final int[] arguments;

  public ColumnDefinitionParts(String typeName, int[] arguments)
  {
    this.typeName = typeName;
    this.arguments = arguments;
  }

  public String getTypeName()
  {
    return this.typeName;
  }

  public int[] getArguments()
  {
    return this.arguments;
  }
}
