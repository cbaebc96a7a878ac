/*
 * Answers java.sql.Connection calls by method name through the JdbcObject proxy. Statement calls
 * build a JdbcStatement over this connection; nativeSQL parses and rewrites text through the
 * context; autocommit, transaction and isolation calls go to the context's current session;
 * read-only is the context's ReadOnly property. Once close has run, every call except isClosed,
 * close and isValid fails.
 */
package PeldaDor;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;

/**
 * java.sql.Connection of the driver, over the connection context that builds its statements.
 */
class JdbcConnection extends JdbcObject
{
  final SqlConnectionContext context;
  final String url;
  /** The connection's prepared statements, by their ids, and the session of their commands. */
  final PreparedStatementCache statements = new PreparedStatementCache();
  final SessionContext clientSession;
  private boolean closed;
  private int isolation = Connection.TRANSACTION_READ_COMMITTED;

  JdbcConnection(SqlConnectionContext context, String url)
  {
    this.context = context;
    this.url = url;
    // The session's name is the hex identity hash of this object, so log lines can be told apart
    // by connection; logging goes through the context.
    this.clientSession = new SessionContext(Integer.toHexString(System.identityHashCode(this)), null, context::log);
  }

  /**
   * The statements of the text as the source's dialect writes them, ODBC escapes translated.
   */
  private String nativeSQL(String sql) throws Exception
  {
    StringBuilder sb = new StringBuilder();
    // Statements are rewritten one by one, and the first parse error is thrown before any text is
    // returned.
    for (StatementWrapper w : StatementWrapper.parseStatements(sql, context.getDialect()))
    {
      if (w.getParseError() != null) throw w.getParseError();
      // Each statement is rewritten by processRequest and then formatted in the context's dialect;
      // from the second one on, ";" and a newline come first, so two statements give "A;\nB".
      sb.append(sb.length() > 0 ? ";\n" : "").append(ExpressionFormatter.create(context.getDialect()).formatStatement(context.processRequest(w).getStatement()));
    }
    return sb.toString();
  }

  @Override
  protected Object call(String method, Object[] a) throws Exception
  {
    // The session is looked up only after this check, so a closed connection does not reach it.
    if (closed && !method.equals("isClosed") && !method.equals("close") && !method.equals("isValid"))
      throw new java.sql.SQLException("The connection is closed.");
    Session session = context.getSession();
    switch (method)
    {
      case "createStatement": return new JdbcStatement(this, null).wrap(java.sql.Statement.class);
      case "prepareStatement": return new JdbcStatement(this, (String)a[0]).wrap(java.sql.PreparedStatement.class);
      case "prepareCall": return new JdbcStatement(this, (String)a[0]).wrap(java.sql.CallableStatement.class);
      case "nativeSQL": return nativeSQL((String)a[0]);
      case "getMetaData": return new JdbcMetaData(this).wrap(DatabaseMetaData.class);
      case "getAutoCommit": return session.getAutoCommit();
      case "setAutoCommit": session.setAutoCommit((Boolean)a[0]); return null;
      case "commit": session.commitTransaction(); return null;
      case "rollback": session.rollbackTransaction(); return null;
      // This is the level last set through this connection, starting at READ_COMMITTED; it is not
      // read back from the session.
      case "getTransactionIsolation": return isolation;
      case "setTransactionIsolation":
        // The session is set first, so a level the session rejects with an exception leaves the
        // stored value unchanged.
        session.setIsolationLevel((Integer)a[0]);
        isolation = (Integer)a[0];
        return null;
      case "isReadOnly": return context.getBooleanProperty("ReadOnly", false);
      case "setReadOnly": context.setProperty("ReadOnly", String.valueOf(a[0])); return null;
      case "getCatalog": case "getSchema": return null;
      case "getHoldability": return ResultSet.CLOSE_CURSORS_AT_COMMIT;
      case "isValid": return !closed;
      case "isClosed": return closed;
      case "close":
        // The data model is closed only on the first close; later calls just keep the flag set.
        if (!closed) session.closeDataModel();
        closed = true;
        return null;
    }
    throw unsupported(method);
  }
}
