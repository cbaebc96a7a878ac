package PeldaDor;

import java.util.Map;

/**
 * Metadata of a catalog: its name and extra information.
 */
public class CatalogInfo
{
  private final String name;
  private final Map<String, String> extraInfo;

  public CatalogInfo(String name, Map<String, String> extraInfo)
  {
    this.name = name;
    this.extraInfo = extraInfo;
  }

  public String getName()
  {
    return this.name;
  }
}
