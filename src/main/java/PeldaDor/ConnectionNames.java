package PeldaDor;

/**
 * Names of server connections.
 */
public class ConnectionNames
{
  // null when there is no connection
  public static String of(ServerConnection connection)
  {
    return connection == null ? null : connection.name;
  }
}
