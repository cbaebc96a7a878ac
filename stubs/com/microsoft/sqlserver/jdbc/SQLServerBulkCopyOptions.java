package com.microsoft.sqlserver.jdbc;

/**
 * Stand-in for the options class of SQL Server's bulk copy (Microsoft JDBC driver), which cannot
 * be had here: the timeout in seconds and the number of rows sent per batch.
 */
public class SQLServerBulkCopyOptions
{
  int timeout;
  int batchSize;

  public void setBulkCopyTimeout(int timeout)
  {
    this.timeout = timeout;
  }

  public void setBatchSize(int batchSize)
  {
    this.batchSize = batchSize;
  }
}
