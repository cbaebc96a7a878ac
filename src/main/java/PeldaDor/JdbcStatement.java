package PeldaDor;

import java.sql.ResultSet;
import java.sql.Types;

/**
 * java.sql.Statement, and java.sql.PreparedStatement when made with SQL text: the text goes to
 * the connection's statement factory, and the statement it builds runs with the bound values.
 */
class JdbcStatement extends JdbcObject
{
  private final JdbcConnection connection;
  private final String sql;
  private final StatementContext2 info;
  private BaseStatement prepared;
  private ResultSet resultSet;
  private int updateCount = -1;
  private int maxRows;
  private boolean closed;

  JdbcStatement(JdbcConnection connection, String sql)
  {
    this.connection = connection;
    this.sql = sql;
    this.info = new StatementContext2(connection.context, null);
    info.setBindParams(new BindParams());
  }

  @Override
  protected Object call(String method, Object[] a) throws Exception
  {
    if (closed && !method.equals("isClosed") && !method.equals("close"))
      throw new java.sql.SQLException("The statement is closed.");
    switch (method)
    {
      case "executeQuery":
        run(a.length > 0 ? (String)a[0] : null);
        if (resultSet == null) throw new java.sql.SQLException("The statement did not return rows.");
        return resultSet;
      case "executeUpdate": case "executeLargeUpdate":
        run(a.length > 0 ? (String)a[0] : null);
        return method.equals("executeUpdate") ? (Object)Math.max(updateCount, 0) : (Object)(long)Math.max(updateCount, 0);
      case "execute": return run(a.length > 0 ? (String)a[0] : null);
      case "getResultSet": return resultSet;
      case "getUpdateCount": return updateCount;
      case "getMoreResults":
        if (resultSet != null) resultSet.close();
        resultSet = null;
        updateCount = -1;
        return false;
      case "setMaxRows": maxRows = (Integer)a[0]; return null;
      case "getMaxRows": return maxRows;
      case "setQueryTimeout": info.setTimeout((Integer)a[0]); return null;
      case "getQueryTimeout": return info.getTimeout();
      case "setFetchSize": return null;
      case "getFetchSize": return 0;
      case "getConnection": return connection.self;
      case "isClosed": return closed;
      case "close":
        if (resultSet != null) resultSet.close();
        if (prepared != null) prepared.close();
        closed = true;
        return null;
      case "clearParameters": info.getBindParams().clear(); return null;
      case "setNull": bind((Integer)a[0], (Integer)a[1], null); return null;
      case "setString": bind((Integer)a[0], Types.VARCHAR, a[1]); return null;
      case "setInt": bind((Integer)a[0], Types.INTEGER, a[1]); return null;
      case "setLong": bind((Integer)a[0], Types.BIGINT, a[1]); return null;
      case "setDouble": bind((Integer)a[0], Types.DOUBLE, a[1]); return null;
      case "setBigDecimal": bind((Integer)a[0], Types.DECIMAL, a[1]); return null;
      case "setBoolean": bind((Integer)a[0], Types.BOOLEAN, a[1]); return null;
      case "setDate": bind((Integer)a[0], Types.DATE, a[1]); return null;
      case "setTimestamp": bind((Integer)a[0], Types.TIMESTAMP, a[1]); return null;
      case "setObject": bind((Integer)a[0], a.length > 2 ? (Integer)a[2] : Types.OTHER, a[1]); return null;
    }
    throw unsupported(method);
  }

  /**
   * Parameter n (1-based) of a prepared statement; it is positional, so it has no name.
   */
  private void bind(int index, int type, Object value)
  {
    BindParams params = info.getBindParams();
    while (params.size() < index) params.add(null);
    params.set(index - 1, new BindParam(null, type, value));
  }

  /**
   * Runs the text, or the prepared statement when text is null; true when it gave rows.
   */
  private boolean run(String text) throws Exception
  {
    if (resultSet != null) resultSet.close();
    resultSet = null;
    BaseStatement statement;
    if (text == null && sql != null)
    {
      if (prepared == null) prepared = build(sql);
      statement = prepared;
    }
    else
    {
      statement = build(text);
    }
    ExecResult result = statement.executeWith(text == null ? info.getBindParams() : null);
    updateCount = result.getUpdateCount();
    if (updateCount >= 0)
    {
      result.close();
      return false;
    }
    if (maxRows > 0) result.setMaxRows(maxRows);
    resultSet = new JdbcResultSet(self, result).wrap(ResultSet.class);
    return true;
  }

  private BaseStatement build(String text) throws Exception
  {
    if (text == null) throw new java.sql.SQLException("No SQL text was given.");
    SqlConnectionContext context = connection.context;
    return context.createResultSetMetadata().createStatementByType(context, 1, text);
  }
}
