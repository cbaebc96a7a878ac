package PeldaDor;

/**
 * A catalog of a SchemaContext: its name and where its metadata is read.
 */
public class CatalogEntry
{
  public final String name;
  public final Metadata metadata;

  public CatalogEntry(String name, Metadata metadata)
  {
    this.name = name;
    this.metadata = metadata;
  }

  /**
   * The metadata of one catalog; a null argument matches everything.
   */
  public interface Metadata
  {
    ProcedureInfo[] getProcedures(String schema, String name) throws Exception;

    ProcedureParameter[] getProcedureParameters(String catalog, String schema, String procedure) throws Exception;

    TableInfo[] getTables(String catalog, String schema, String table) throws Exception;

    ColumnDescriptor[] getColumns(String catalog, String schema, String table) throws Exception;
  }
}
