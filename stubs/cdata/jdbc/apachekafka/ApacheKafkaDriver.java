package cdata.jdbc.apachekafka;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in for the Kafka JDBC driver that the Kafka destination (KafkaDriver) names, which cannot
 * be had here: it accepts "jdbc:apachekafka:REST" and hands the connection on to H2 as
 * "jdbc:h2:REST", so the topics are H2 tables.
 */
public class ApacheKafkaDriver implements Driver
{
  private final String prefix;

  static {
    try {
      DriverManager.registerDriver(new ApacheKafkaDriver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  public ApacheKafkaDriver()
  {
    this("jdbc:apachekafka:");
  }

  /**
   * A stand-in driver of another product that hands its URLs on to H2 in the same way.
   */
  protected ApacheKafkaDriver(String prefix)
  {
    this.prefix = prefix;
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException
  {
    return acceptsURL(url) ? DriverManager.getConnection("jdbc:h2:" + url.substring(prefix.length()), info) : null;
  }

  @Override
  public boolean acceptsURL(String url)
  {
    return url != null && url.startsWith(prefix);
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
