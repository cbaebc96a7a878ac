package PeldaDor;

/**
 * What a table listing includes and how it is ordered.
 */
public class TableListOptions
{
  public boolean expandCatalogSchemas;
  public boolean allowAliases;
  public boolean includeTables;
  public boolean includeViews;
  public boolean includeProcedures;
  public boolean sortTables;
}
