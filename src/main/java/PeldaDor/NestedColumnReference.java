package PeldaDor;

/**
 * Column reference that is resolved in a nested scope, such as a column of a nested table.
 */
public class NestedColumnReference extends ColumnReferenceItem
{
  private final NestedScope nested;

  public NestedColumnReference(String name, String alias, NestedScope nested)
  {
    super(name, alias, alias != null);
    this.nested = nested;
  }

  public NestedScope getNested()
  {
    return this.nested;
  }
}
