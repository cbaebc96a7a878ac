package PeldaDor;

import java.util.Properties;

/**
 * A table, view or procedure found by a table listing, with its properties (such as "Location").
 */
public class TableEntry
{
  private final String catalog;
  private final String schema;
  private final String name;
  private final String type;
  private final Properties properties;

  public TableEntry(String catalog, String schema, String name, String type, Properties properties)
  {
    this.catalog = catalog;
    this.schema = schema;
    this.name = name;
    this.type = type;
    this.properties = properties;
  }

  public String getCatalog()
  {
    return this.catalog;
  }

  public String getSchema()
  {
    return this.schema;
  }

  public String getName()
  {
    return this.name;
  }

  public String getType()
  {
    return this.type;
  }

  /**
   * The property's value, or null when the entry has none.
   */
  public String getProperty(String name)
  {
    return this.properties == null ? null : this.properties.getProperty(name);
  }
}
