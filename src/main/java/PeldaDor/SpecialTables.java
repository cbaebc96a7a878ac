package PeldaDor;

/**
 * Recognizes the special tables of the driver by name.
 */
public class SpecialTables
{
  /**
   * DUAL, the one-row table of Oracle-style queries.
   */
  public static boolean isDualTable(String catalog, String schema, String table)
  {
    return "DUAL".equalsIgnoreCase(table);
  }

  /**
   * Tables in the PASSTHROUGH catalog or schema are the source's own, queried as written.
   */
  public static boolean isPassthroughTable(String catalog, String schema, String table)
  {
    return "PASSTHROUGH".equalsIgnoreCase(catalog) || "PASSTHROUGH".equalsIgnoreCase(schema);
  }
}
