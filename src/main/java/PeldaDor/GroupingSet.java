package PeldaDor;

/**
 * GROUPING SETS, ROLLUP or CUBE of a table reference: its columns and its sets.
 */
public class GroupingSet implements ContextNode
{
  private final String name;
  private final String alias;
  private final ItemList columns;
  private final ItemList sets;

  public GroupingSet(String name, String alias, ItemList columns, ItemList sets)
  {
    this.name = name;
    this.alias = alias;
    this.columns = columns;
    this.sets = sets;
  }

  public String getName()
  {
    return this.name;
  }

  public String getAlias()
  {
    return this.alias;
  }

  public ItemList getColumns()
  {
    return this.columns;
  }

  /**
   * Null when the set has no sub-sets.
   */
  public ItemList getSets()
  {
    return this.sets;
  }
}
