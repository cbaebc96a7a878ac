package cdata.jdbc.cds;

import cdata.jdbc.apachekafka.ApacheKafkaDriver;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Stand-in for the CDS JDBC driver that the CDS destination (CdsConnectionProperties) names, which
 * cannot be had here: it accepts "jdbc:cds:REST" and hands the connection on to H2 as
 * "jdbc:h2:REST", so its tables are H2 tables.
 */
public class CDSDriver extends ApacheKafkaDriver
{
  static {
    try {
      DriverManager.registerDriver(new CDSDriver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  public CDSDriver()
  {
    super("jdbc:cds:");
  }
}
