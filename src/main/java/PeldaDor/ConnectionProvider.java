package PeldaDor;

/**
 * The server connection that the current thread is serving.
 */
public class ConnectionProvider
{
  private static final ThreadLocal<ServerConnection> connection = new ThreadLocal<ServerConnection>();

  // null when the thread serves no connection
  public static ServerConnection current()
  {
    return connection.get();
  }

  // Set by the host when a thread starts serving a request.
  public static void setCurrent(ServerConnection current)
  {
    connection.set(current);
  }
}
