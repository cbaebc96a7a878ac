package PeldaDor;

/**
 * Gives the columns of a table with their key flags.
 */
public interface IndexCatalog
{
  ColumnMeta2[] lookup(String scope, String catalog, String name) throws Exception;
}
