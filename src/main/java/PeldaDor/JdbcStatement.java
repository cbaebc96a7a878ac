package PeldaDor;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * java.sql.Statement, and java.sql.PreparedStatement or CallableStatement when made with SQL text:
 * the text goes to the connection's statement factory, and the statement it builds runs with the
 * bound values, which the connection keeps under the statement's id.
 */
class JdbcStatement extends JdbcObject
{
  private final JdbcConnection connection;
  private final String sql;
  private final StatementState info;
  private BaseStatement prepared;
  private ResultSet resultSet;
  private int updateCount = -1;
  private int maxRows;
  private boolean closed;
  /** "{? = call p(?)}" runs as "{call p(?)}", and its parameter 1 is the return value. */
  private static final Pattern RETURN_VALUE = Pattern.compile("\\s*\\{\\s*\\?\\s*=\\s*");
  private final boolean returnsValue;
  /** The OUT parameters of a call, by index, with their types. */
  private final TreeMap<Integer, Integer> outParameters = new TreeMap<Integer, Integer>();
  /** The call's first row, which holds the OUT parameters in their order. */
  private JdbcResultSet outRow;
  /** The texts (Statement.addBatch) or the parameter sets (PreparedStatement.addBatch) of the batch. */
  private final java.util.List<Object> batch = new java.util.ArrayList<Object>();

  JdbcStatement(JdbcConnection connection, String sql)
  {
    this.connection = connection;
    Matcher m = sql == null ? null : RETURN_VALUE.matcher(sql);
    this.returnsValue = m != null && m.lookingAt();
    this.sql = returnsValue ? "{" + sql.substring(m.end()) : sql;
    this.info = new StatementState(connection.context, null);
    if (sql != null) connection.statements.put(info.getId(), new ServerPreparedStatement(new int[0]));
  }

  @Override
  protected Object call(String method, Object[] a) throws Exception
  {
    if (closed && !method.equals("isClosed") && !method.equals("close"))
      throw new java.sql.SQLException("The statement is closed.");
    switch (method)
    {
      case "executeQuery":
        run(a.length > 0 ? (String)a[0] : null, 1);
        if (resultSet == null) throw new java.sql.SQLException("The statement did not return rows.");
        return resultSet;
      case "executeUpdate": case "executeLargeUpdate":
        run(a.length > 0 ? (String)a[0] : null, 2);
        return method.equals("executeUpdate") ? (Object)Math.max(updateCount, 0) : (Object)(long)Math.max(updateCount, 0);
      case "execute": return run(a.length > 0 ? (String)a[0] : null, 0);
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
        if (outRow != null) outRow.call("close", a);
        if (prepared != null) prepared.close();
        connection.statements.remove(info.getId());
        closed = true;
        return null;
      case "clearParameters":
        // Request 0 of the connection's session: a reset of the statement's values.
        new ExecutePreparedStatement(connection.clientSession, null, connection.statements).execute(new ExecuteRequest(0, info.getId()));
        return null;
      case "registerOutParameter":
        if (!(a[0] instanceof Integer)) break;
        outParameters.put((Integer)a[0], (Integer)a[1]);
        return null;
      case "addBatch":
        batch.add(a.length == 0 ? bound() : a[0]);
        return null;
      case "clearBatch": batch.clear(); return null;
      case "executeBatch": return executeBatch();
      case "setNull": bind(a[0], (Integer)a[1], null); return null;
      case "setString": bind(a[0], Types.VARCHAR, a[1]); return null;
      case "setShort": bind(a[0], Types.SMALLINT, a[1]); return null;
      case "setInt": bind(a[0], Types.INTEGER, a[1]); return null;
      case "setLong": bind(a[0], Types.BIGINT, a[1]); return null;
      case "setFloat": bind(a[0], Types.REAL, a[1]); return null;
      case "setDouble": bind(a[0], Types.DOUBLE, a[1]); return null;
      case "setBigDecimal": bind(a[0], Types.DECIMAL, a[1]); return null;
      case "setBoolean": bind(a[0], Types.BOOLEAN, a[1]); return null;
      case "setDate": bind(a[0], Types.DATE, a[1]); return null;
      case "setTime": bind(a[0], Types.TIME, a[1]); return null;
      case "setTimestamp": bind(a[0], Types.TIMESTAMP, a[1]); return null;
      case "setBytes": bind(a[0], Types.VARBINARY, a[1]); return null;
      case "setObject": bind(a[0], a.length > 2 ? (Integer)a[2] : Types.OTHER, a[1]); return null;
    }
    if (outRow != null && (method.equals("wasNull") || method.startsWith("get") && a.length > 0 && a[0] instanceof Integer))
    {
      if (a.length == 0) return outRow.call(method, a);
      if (!outParameters.containsKey(a[0])) throw new java.sql.SQLException("Parameter " + a[0] + " is not an OUT parameter.");
      Object[] b = a.clone();
      b[0] = outParameters.headMap((Integer)a[0]).size() + 1;
      return outRow.call(method, b);
    }
    throw unsupported(method);
  }

  /**
   * Parameter n (1-based) of a prepared statement, which has no name, or the parameter of a call
   * by its name. The connection keeps the values under the statement's id.
   */
  private void bind(Object parameter, int type, Object value) throws Exception
  {
    ServerPreparedStatement s = connection.statements.lookup(info.getId());
    String name = parameter instanceof String ? (String)parameter : null;
    int position = name != null ? 1 : returnsValue ? (Integer)parameter - 1 : (Integer)parameter;
    // A value by name takes the place of the value of that name, else the first free place.
    while (name != null && position <= s.paramValues.length && s.paramValues[position - 1] != null
        && !name.equalsIgnoreCase(((BindParam)s.paramValues[position - 1]).getName())) position++;
    if (position < 1) throw new java.sql.SQLException("Parameter " + parameter + " is not an IN parameter.");
    if (s.paramTypes.length < position)
    {
      ServerPreparedStatement grown = new ServerPreparedStatement(Arrays.copyOf(s.paramTypes, position));
      grown.paramValues = Arrays.copyOf(s.paramValues, position);
      connection.statements.put(info.getId(), s = grown);
    }
    s.paramTypes[position - 1] = type;
    s.paramValues[position - 1] = new BindParam(name, type, value);
  }

  /**
   * The values bound to the prepared statement; one not set (or cleared) is null.
   */
  private BindParams bound()
  {
    BindParams params = new BindParams();
    for (Object value : connection.statements.lookup(info.getId()).paramValues) params.add((BindParam)value);
    return params;
  }

  /**
   * Runs the text, or the prepared statement when text is null; true when it gave rows. Kind 1
   * (executeQuery) or 2 (executeUpdate) refuses, before it runs, a statement whose parsed kind
   * gives the other (a change or DDL, a query); a call's result is known only when it has run.
   */
  private boolean run(String text, int kind) throws Exception
  {
    if (resultSet != null) resultSet.close();
    if (outRow != null) outRow.call("close", new Object[0]);
    resultSet = null;
    outRow = null;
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
    StatementWrapper parsed = statement.getParsedStatement();
    if (kind == 1 && statement.getResultKind() == 2 && parsed != null && (parsed.getInsert() != null || StatementClassifier.isModification(parsed)
        || parsed.getUpsert() != null || parsed.getMerge() != null || parsed.getAlterTable() != null || parsed.getTruncate() != null
        || parsed.getName() != null && StatementClassifier.isDdl(parsed.getName())))
      throw new java.sql.SQLException("The statement did not return rows.");
    if (kind == 2 && statement.getResultKind() == 1) throw new java.sql.SQLException("The statement returns rows.");
    info.setBindParams(text == null ? bound() : null);
    ExecResult result;
    connection.context.setRunningStatement(info);
    try
    {
      result = statement.executeWith(info.getBindParams());
    }
    finally
    {
      connection.context.setRunningStatement(null);
    }
    updateCount = result.getUpdateCount();
    if (updateCount >= 0)
    {
      result.close();
      return false;
    }
    if (!outParameters.isEmpty())
    {
      outRow = new JdbcResultSet(self, result);
      outRow.call("next", new Object[0]);
      return false;
    }
    if (maxRows > 0) result.setMaxRows(maxRows);
    resultSet = new JdbcResultSet(self, result).wrap(ResultSet.class);
    return true;
  }

  /**
   * The texts run one after another; the parameter sets of a prepared statement go to its
   * statement together.
   */
  private int[] executeBatch() throws Exception
  {
    try
    {
      if (sql == null)
      {
        int[] counts = new int[batch.size()];
        for (int i = 0; i < counts.length; i++)
        {
          run((String)batch.get(i), 0);
          counts[i] = updateCount;
        }
        return counts;
      }
      if (prepared == null) prepared = build(sql);
      java.util.List<BindParams> sets = new java.util.ArrayList<BindParams>();
      for (Object set : batch) sets.add((BindParams)set);
      return prepared.executeBatch(sets);
    }
    finally
    {
      batch.clear();
    }
  }

  private BaseStatement build(String text) throws Exception
  {
    if (text == null) throw new java.sql.SQLException("No SQL text was given.");
    SqlConnectionContext context = connection.context;
    // Call escape syntax, "{call p(?)}", is the factory's command type 4.
    String t = text.trim();
    return context.createStatementFactory().createStatementByType(context, t.startsWith("{") && t.endsWith("}") ? 4 : 1, text);
  }
}
