/*
 * A single instance registers itself with DriverManager when the class loads. connect builds a
 * connection context from the text after the prefix, then adds the properties from info that the
 * URL text did not set, and rejects any name it does not know. It then opens the source session,
 * sets the dialect from the source URL, installs the session and an ExecModel over it in the
 * context, and wraps a JdbcConnection.
 */
package PeldaDor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The driver: URLs jdbc:peldador:Name=Value;Name=Value... URL, User and Password name the
 * source database (URL="jdbc:h2:mem:db;MODE=Oracle" when the value holds ';'); the other
 * properties are the engine's settings. A connection builds the connection context, its source
 * session and the execution model over it, and hands each statement's text to the statement
 * factory.
 */
public class JdbcDriver implements java.sql.Driver
{
  public static final String PREFIX = "jdbc:peldador:";

  /** The connection properties the driver and the engine read, besides the ConfigOption names. */
  private static final String[] PROPERTIES = {
    "URL", "User", "Password", "ReadOnly", "NativeMode", "PrepareAlways", "ParseOnly", "SkeletonMode",
    "QueryPassthrough", "EscapedSQL", "multistatements", "allowupdategrams", "IncludeDualTable", "autocache",
    "PageSize", "SQLEngineCacheSize", "DisableMergeOptimization", "AllowNormalizeBitAsBool",
    "AllowNonKeyColumnInWhereClause", "AllowUserVariables", "UpdateLastResultInfo", "Language", "Location",
    "CacheURL", "CacheUser", "CachePassword", "Catalog", "Schema", "BatchSize", "Verbosity",
    "FilterOnOuterQuery"
  };

  static
  {
    try
    {
      DriverManager.registerDriver(new JdbcDriver());
    }
    catch (SQLException e)
    {
      // If registration fails, class initialization fails, and the driver class cannot be used.
      throw new ExceptionInInitializerError(e);
    }
  }

  @Override
  public boolean acceptsURL(String url)
  {
    // The prefix is compared without case, so "JDBC:PELDADOR:URL=..." is accepted.
    return url != null && url.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException
  {
    // Returning null for a foreign URL lets DriverManager go on to the other registered drivers.
    if (!acceptsURL(url)) return null;
    SqlConnectionContext context = new SqlConnectionContext(url.substring(PREFIX.length()));
    if (info != null)
    {
      for (String name : info.stringPropertyNames())
      {
        // DriverManager.getConnection(url, user, password) gives the source's user and password.
        if (!context.isPropertySet(name)) context.setProperty(name, info.getProperty(name));
      }
    }
    try
    {
      for (String name : context.getPropertyNames())
      {
        // A name passes if it is in PROPERTIES or is a ConfigOption name, compared without case
        // either way; for example, "pagesize" passes and "PageSiz" fails.
        if (!StringUtil.containsIgnoreCase(PROPERTIES, name) && !isOption(name))
          throw ErrorFactory.create(ErrorCategory.STMT, "Unknown connection property: {0}.", name);
      }
      // The source connection opens before the dialect is set, so a bad URL fails here before
      // anything else is put in the context.
      JdbcSession source = new JdbcSession(context, context.getProperty("URL"), context.getProperty("User"), context.getProperty("Password"));
      context.setDialect(JdbcSession.dialectFor(context.getProperty("URL")));
      context.setDataSource(source);
      context.setConnectionHandle(new ExecModel(context, source));
      return new JdbcConnection(context, url).wrap(Connection.class);
    }
    catch (SQLException e)
    {
      // A SQLException passes through unchanged; any other failure is wrapped with the engine's
      // message.
      throw e;
    }
    catch (Exception e)
    {
      throw new SQLException(StringUtil.getMessage(e), e);
    }
  }

  private static boolean isOption(String name)
  {
    for (ConfigOption option : ConfigOption.values())
      if (option.name().equalsIgnoreCase(name)) return true;
    return false;
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    // Only the first three entries are reported: URL, User and Password, with URL marked required.
    DriverPropertyInfo[] list = new DriverPropertyInfo[3];
    for (int i = 0; i < 3; i++) list[i] = new DriverPropertyInfo(PROPERTIES[i], info == null ? null : info.getProperty(PROPERTIES[i]));
    list[0].required = true;
    return list;
  }

  @Override
  public int getMajorVersion()
  {
    return 1;
  }

  @Override
  public int getMinorVersion()
  {
    return 0;
  }

  @Override
  public boolean jdbcCompliant()
  {
    return false;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException("getParentLogger is not supported.");
  }
}
