package com.microsoft.sqlserver.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for SQL Server's bulk copy class (Microsoft JDBC driver), which cannot be had here: it
 * writes the rows of a result set into the destination table with a batched INSERT over plain
 * JDBC on the given connection. Columns are matched by the mappings added, or by position when
 * there are none.
 */
public class SQLServerBulkCopy implements AutoCloseable
{
  private final Connection connection;
  private SQLServerBulkCopyOptions options = new SQLServerBulkCopyOptions();
  private String table;
  private final List<String[]> mappings = new ArrayList<String[]>();

  public SQLServerBulkCopy(Connection connection)
  {
    this.connection = connection;
  }

  public void setBulkCopyOptions(SQLServerBulkCopyOptions options)
  {
    this.options = options;
  }

  public void setDestinationTableName(String table)
  {
    this.table = table;
  }

  public void addColumnMapping(String sourceColumn, String destinationColumn)
  {
    this.mappings.add(new String[] { sourceColumn, destinationColumn });
  }

  public void writeToServer(ResultSet rs) throws Exception
  {
    ResultSetMetaData md = rs.getMetaData();
    List<String> source = new ArrayList<String>();
    StringBuilder cols = new StringBuilder();
    StringBuilder marks = new StringBuilder();
    int count = this.mappings.isEmpty() ? md.getColumnCount() : this.mappings.size();
    for (int i = 0; i < count; i++) {
      if (!this.mappings.isEmpty()) {
        source.add(this.mappings.get(i)[0]);
        cols.append(i > 0 ? ", " : "").append(this.mappings.get(i)[1]);
      }
      marks.append(i > 0 ? ", ?" : "?");
    }
    String sql = "INSERT INTO " + this.table + (cols.length() > 0 ? " (" + cols + ")" : "") + " VALUES (" + marks + ")";
    try (PreparedStatement ps = this.connection.prepareStatement(sql)) {
      ps.setQueryTimeout(this.options.timeout);
      int pending = 0;
      while (rs.next()) {
        for (int i = 0; i < count; i++)
          ps.setObject(i + 1, source.isEmpty() ? rs.getObject(i + 1) : rs.getObject(source.get(i)));
        ps.addBatch();
        if (++pending == this.options.batchSize) {
          ps.executeBatch();
          pending = 0;
        }
      }
      if (pending > 0)
        ps.executeBatch();
    }
  }

  @Override
  public void close()
  {
  }
}
