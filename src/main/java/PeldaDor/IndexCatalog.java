package PeldaDor;

/**
 * Gives the columns of a table with their key flags.
 */
public interface IndexCatalog
{
  ColumnDescriptor[] lookup(String scope, String schema, String name) throws Exception;
}
