package cdata.jdbc.cds;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in for the CDS JDBC driver that the CDS destination (CdsConnectionProperties) names, which
 * cannot be had here: it accepts "jdbc:cds:REST" and hands the connection on to H2 as
 * "jdbc:h2:REST", so its tables are H2 tables.
 */
public class CDSDriver implements Driver
{
  private static final String PREFIX = "jdbc:cds:";

  static {
    try {
      DriverManager.registerDriver(new CDSDriver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException
  {
    return acceptsURL(url) ? DriverManager.getConnection("jdbc:h2:" + url.substring(PREFIX.length()), info) : null;
  }

  @Override
  public boolean acceptsURL(String url)
  {
    return url != null && url.startsWith(PREFIX);
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[0];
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
    throw new SQLFeatureNotSupportedException();
  }
}
