package PeldaDor;

import java.util.ArrayList;
import java.util.List;

/**
 * The catalogs an INFORMATION_SCHEMA table reports on.
 */
public class SchemaContext
{
  public final List<CatalogEntry> entries = new ArrayList<CatalogEntry>();

  /**
   * The catalog of that name, ignoring case, or null.
   */
  public CatalogEntry find(String name)
  {
    for (CatalogEntry entry : this.entries)
      if (entry.name != null && entry.name.equalsIgnoreCase(name))
        return entry;
    return null;
  }
}
