package PeldaDor;

import java.util.Properties;

/**
 * Settings of a connection read from its properties.
 */
public class ConnectionSettings
{
  /** Whether names and values compare with case ("CaseSensitive", default false). */
  public boolean caseSensitive;

  /**
   * A setting is taken from overrides first, then props, then defaults, its name matched without
   * case; each may be null.
   */
  public static ConnectionSettings create(Properties props, Properties defaults, Properties overrides)
  {
    ConnectionSettings settings = new ConnectionSettings();
    settings.caseSensitive = StringUtil.toBoolean(lookup("CaseSensitive", props, defaults, overrides), false);
    return settings;
  }

  private static String lookup(String name, Properties props, Properties defaults, Properties overrides)
  {
    for (Properties p : new Properties[] { overrides, props, defaults })
      if (p != null)
        for (String key : p.stringPropertyNames())
          if (key.equalsIgnoreCase(name))
            return p.getProperty(key);
    return null;
  }
}
