package PeldaDor;

/**
 * A column of a query's select list: its name, its alias (may be empty) and its data type.
 */
public class ProjectionColumn
{
  public String name;
  public String alias;
  public String dataType;

  public ProjectionColumn(String name, String alias, String dataType)
  {
    this.name = name;
    this.alias = alias;
    this.dataType = dataType;
  }
}
