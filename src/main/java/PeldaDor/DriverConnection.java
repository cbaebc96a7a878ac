package PeldaDor;

/**
 * A connection as the engine's parts see it: its properties and its catalog.
 */
public interface DriverConnection
{
  /**
   * The value of a connection property, matched without case; null when it is not set.
   */
  String getProperty(String name);

  ColumnDescriptor[] getColumns(String catalog, String schema, String table) throws Exception;
}
