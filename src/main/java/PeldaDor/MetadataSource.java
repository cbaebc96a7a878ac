package PeldaDor;

/**
 * The catalog a statement reads: columns, tables, views and procedure parameters.
 */
public interface MetadataSource
{
  ColumnDescriptor[] getColumns(String catalog, String schema, String table) throws Exception;

  TableInfo[] getTables(String catalog, String schema, String table) throws Exception;

  TableInfo[] getViews(String catalog, String schema, String view) throws Exception;

  ProcedureParameter[] getProcedureColumns(String catalog, String schema, String procedure) throws Exception;
}
