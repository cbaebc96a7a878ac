/*
 * Answers feature checks for the current server connection: isDesktopServer tests the request's
 * SERVER_SOFTWARE variable against a fixed prefix, and isEnabledFor turns a feature number into on
 * or off, some cases depending on that test.
 */
package PeldaDor;

public class ServerCheck
{
  static boolean isDesktopServer()
  {
    ServerConnection connection = ConnectionProvider.current();

    // Without a current connection the host is not treated as desktop.
    if ((connection != null) &&
      (connection.getRequest().getVariable("SERVER_SOFTWARE").startsWith("Examplesoft Workstation Host")))
    {
      return true;
    }

    return false;
  }

  static boolean isEnabledFor(int feature)
  {
    boolean enabled = false;

    // Feature 1 is on only when not desktop and 9 only when desktop; 2, 3, 4, 5, 7, 8, 10 and 12
    // are always on, and any other number, such as 6 or 11, is off.
    switch (feature) {
    case 1:
      enabled = !isDesktopServer();
      break;
    case 2:
      enabled = true;
      break;
    case 3:
      enabled = true;
      break;
    case 4:
      enabled = true;
      break;
    case 5:
      enabled = true;
      break;
    case 7:
      enabled = true;
      break;
    case 8:
      enabled = true;
      break;
    case 9:
      enabled = isDesktopServer();
      break;
    case 10:
      enabled = true;
      break;
    case 12:
      enabled = true;
      break;
    }

    return enabled;
  }
}
