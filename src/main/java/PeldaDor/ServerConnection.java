package PeldaDor;

/**
 * A connection of the web server host: its name and the request it is serving.
 */
public class ServerConnection
{
  String name;
  private BeforeEvent request;

  public ServerConnection(String name, BeforeEvent request)
  {
    this.name = name;
    this.request = request;
  }

  public BeforeEvent getRequest()
  {
    return request;
  }
}
