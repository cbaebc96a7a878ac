package PeldaDor;

/**
 * Metadata of an item column: its name and its category (the prefix, such as "rss").
 */
public class ColumnMeta
{
  public String name;
  public String category;

  public ColumnMeta(String name, String category)
  {
    this.name = name;
    this.category = category;
  }
}
