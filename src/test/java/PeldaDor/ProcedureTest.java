/*
 * Integration tests that put an in-memory H2 database behind the peldador JDBC driver and check
 * how the driver handles procedure calls. createSource runs once before all tests and builds two
 * tables, an index, a foreign key and three aliases, two of them backed by the static methods
 * twice and over. Each test then opens its own driver connection. The tests cover CALL, EXEC and
 * escape syntax, prepared and callable statements with positional and named parameters, refusal of
 * licence procedures, query timeout, clearing of parameters and the DatabaseMetaData calls. The
 * columns helper flattens result rows into strings for comparison.
 */
package PeldaDor;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * Procedures of an H2 source (Java functions: one returns a value, one rows) called through the
 * driver, the licence procedures, the statement API and the catalog calls.
 */
public class ProcedureTest
{
  /**
   * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so the
   * data made in createSource is still there for the tests.
   */
  private static final String SOURCE = "jdbc:h2:mem:proceduretest;DB_CLOSE_DELAY=-1";
  /**
   * The driver URL wraps the H2 URL; RebuildExecIntoCall=true makes the driver turn EXEC
   * statements into CALL syntax.
   */
  private static final String URL = "jdbc:peldador:URL=\"" + SOURCE + "\";User=sa;RebuildExecIntoCall=true";

  /**
   * Backs the TWICE alias: TWICE(3, 1) = 3 * 2 + 1 = 7.
   */
  public static int twice(int a, int b)
  {
    return a * 2 + b;
  }

  /**
   * Backs the OVER alias; H2 passes the connection as the first argument, so SQL callers give only
   * min, and OVER(1) returns rows 2,b and 3,c.
   */
  public static ResultSet over(Connection c, int min) throws SQLException
  {
    PreparedStatement ps = c.prepareStatement("SELECT ID, NAME FROM T WHERE ID > ? ORDER BY ID");
    ps.setInt(1, min);
    return ps.executeQuery();
  }

  @BeforeAll
  static void createSource() throws Exception
  {
    // IF NOT EXISTS and MERGE let this run again on the same in-memory database without failing or
    // duplicating rows.
    try (Connection h2 = DriverManager.getConnection(SOURCE, "sa", ""); Statement st = h2.createStatement())
    {
      st.execute("CREATE TABLE IF NOT EXISTS T (ID INT PRIMARY KEY, NAME VARCHAR(20) DEFAULT 'none')");
      st.execute("CREATE TABLE IF NOT EXISTS D (ID INT PRIMARY KEY, T_ID INT, CONSTRAINT FK_D FOREIGN KEY (T_ID) REFERENCES T(ID))");
      st.execute("CREATE INDEX IF NOT EXISTS IX_NAME ON T(NAME)");
      st.execute("MERGE INTO T KEY (ID) VALUES (1, 'a'), (2, 'b'), (3, 'c')");
      st.execute("CREATE ALIAS IF NOT EXISTS TWICE FOR \"PeldaDor.ProcedureTest.twice\"");
      st.execute("CREATE ALIAS IF NOT EXISTS OVER FOR \"PeldaDor.ProcedureTest.over\"");
      // A function of the source under a licence procedure's name must not be reached.
      st.execute("CREATE ALIAS IF NOT EXISTS SYS_ACTIVATELICENSE FOR \"PeldaDor.ProcedureTest.twice\"");
    }
  }

  @Test
  void callAndExec() throws Exception
  {
    try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement())
    {
      assertEquals("|7", columns(st.executeQuery("CALL TWICE(3, 1)")));
      assertEquals("|2,b|3,c", columns(st.executeQuery("CALL OVER(1)")));
      assertEquals("|7", columns(st.executeQuery("EXEC TWICE 3, 1")));
      // Named EXEC parameters map by name whatever their order, so @P1 = 3 and @P2 = 1 still give
      // 7.
      assertEquals("|7", columns(st.executeQuery("EXEC TWICE @P2 = 1, @P1 = 3")));
      assertEquals("|9", columns(st.executeQuery("{call TWICE(4, 1)}")));
      // A single argument for the two-parameter function fails with a count mismatch.
      SQLException count = assertThrows(SQLException.class, () -> st.executeQuery("CALL TWICE(3)"));
      assertTrue(count.getMessage().startsWith("The number of parameters specified does not match"), count.getMessage());
      SQLException mixed = assertThrows(SQLException.class, () -> st.executeQuery("EXEC TWICE @P1 = 3, 1"));
      assertEquals("Error converting EXEC query to CALL syntax: Cannot mix named and positional EXEC parameters", mixed.getMessage());
      // Without the catalog lookup of its parameters the call runs with the values as written.
      SqlConnectionContext context = ((JdbcConnection)Proxy.getInvocationHandler(c)).context;
      StoredProcedureStatement call = (StoredProcedureStatement)context.createStatementFactory().createStatementByType(context, 1, "CALL TWICE(3, 1)");
      call.setIgnoreMetadata(true);
      assertEquals("|7", columns(new JdbcResultSet(null, call.executeWith(null)).wrap(ResultSet.class)));
    }
    // Without the rebuild EXEC goes to the source as written, which H2 does not know.
    try (Connection c = DriverManager.getConnection(URL.replace("RebuildExecIntoCall=true", "")); Statement st = c.createStatement())
    {
      // The error comes from the source and quotes the statement as written, so the statement
      // reached H2 unchanged.
      SQLException exec = assertThrows(SQLException.class, () -> st.executeQuery("EXEC TWICE @P2 = 1, 3"));
      assertTrue(exec.getMessage().contains("EXEC TWICE @P2 = 1, 3"), exec.getMessage());
    }
  }

  @Test
  void preparedAndCallable() throws Exception
  {
    try (Connection c = DriverManager.getConnection(URL))
    {
      try (PreparedStatement ps = c.prepareStatement("{call OVER(?)}"))
      {
        ps.setInt(1, 2);
        // OVER(2) keeps only the row with ID 3.
        assertEquals("|3,c", columns(ps.executeQuery()));
      }
      try (CallableStatement cs = c.prepareCall("{? = call TWICE(?, ?)}"))
      {
        cs.registerOutParameter(1, Types.INTEGER);
        cs.setInt(2, 10);
        cs.setInt(3, 2);
        // execute returns false because the first result is not a result set; the value comes back
        // through out parameter 1 as 10 * 2 + 2 = 22.
        assertFalse(cs.execute());
        assertEquals(22, cs.getInt(1));
        // Parameter 2 is an input and not a registered out parameter, so reading it fails.
        assertThrows(SQLException.class, () -> cs.getInt(2));
      }
    }
  }

  @Test
  void callableByName(@TempDir Path dir) throws Exception
  {
    // Writes a script procedure named letters into the temporary directory that the Location
    // property points the driver at; it loops over the items of word and pushes one row per item
    // that carries limit.
    Files.writeString(dir.resolve("letters.rsb"), "<rsb:foreach in=\"[word]\" attr=\"l.c\"><rsb:push c=\"[l.c]\" limit=\"[limit]\"/></rsb:foreach>");
    try (Connection c = DriverManager.getConnection(URL + ";Location=" + dir); CallableStatement twice = c.prepareCall("{call TWICE(?, ?)}");
        CallableStatement letters = c.prepareCall("{call letters(?, ?)}"))
    {
      // Names match regardless of case: P2 and p1 set the second and first parameters, giving
      // TWICE(3, 1) = 7.
      twice.setInt("P2", 1);
      twice.setInt("p1", 3);
      letters.setInt("limit", 100);
      letters.setString("word", "a,x");
      // The word a,x yields two rows, each with limit 100.
      assertEquals("|7|a,100|x,100", columns(twice.executeQuery()) + columns(letters.executeQuery()));
    }
  }

  @Test
  void licenceProceduresRefused() throws Exception
  {
    try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement())
    {
      PreparedStatement ps = c.prepareStatement("{call sys_activatelicense(?, ?)}");
      ps.setInt(1, 1);
      ps.setInt(2, 1);
      CallableStatement cs = c.prepareCall("{call sys_installtriallicense(?)}");
      cs.setString(1, "k");
      // Six routes reach the licence procedures: plain CALL, EXEC with positional and with named
      // arguments, the escape syntax, a prepared statement and a callable statement.
      Executable[] routes = {
        () -> st.execute("CALL sys_activatelicense(1, 1)"), () -> st.execute("EXEC sys_activatelicense 1, 1"),
        () -> st.execute("EXEC sys_installtriallicense @key = 'k'"), () -> st.execute("{call sys_installtriallicense('k')}"),
        ps::execute, cs::execute };
      for (Executable route : routes)
        assertTrue(assertThrows(SQLException.class, route).getMessage().matches("The procedure 'sys_\\w+license' does not exist."));
    }
  }

  @Test
  void queryTimeout() throws Exception
  {
    try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement())
    {
      st.setQueryTimeout(1);
      // A cross join of 20 copies of the 3-row table counts 3^20 = 3486784401 rows, which runs
      // past the 1-second timeout.
      SQLException e = assertThrows(SQLException.class,
          () -> st.executeQuery("SELECT COUNT(*) FROM T a, T b, T c, T d, T e, T f, T g, T h, T i, T j, T k, T l, T m, T n, T o, T p, T q, T r, T s, T u"));
      assertTrue(e.getMessage().contains("canceled"), e.getMessage());
    }
  }

  @Test
  void clearParameters() throws Exception
  {
    try (Connection c = DriverManager.getConnection(URL); PreparedStatement ps = c.prepareStatement("SELECT NAME FROM T WHERE ID = ?"))
    {
      ps.setInt(1, 2);
      assertEquals("|b", columns(ps.executeQuery()));
      ps.clearParameters();
      // After clearParameters the driver refuses to run with parameter 1 unbound instead of
      // reusing the old value.
      assertEquals("Unable to bind the parameter: 1.", assertThrows(SQLException.class, ps::executeQuery).getMessage());
    }
    // A fresh PreparedStatementCache holds no statement for the request, so executing it fails.
    Exception unknown = assertThrows(Exception.class, () -> new ExecutePreparedStatement(new SessionContext("s", null, (l, g, m) -> {}), null,
        new PreparedStatementCache()).execute(new ExecuteRequest(0, "42")));
    assertEquals("No prepared SQL statement.", unknown.getMessage());
  }

  @Test
  void catalogCalls() throws Exception
  {
    try (Connection c = DriverManager.getConnection(URL))
    {
      DatabaseMetaData md = c.getMetaData();
      // Columns 3, 4, 6 and 9 are TABLE_NAME, NON_UNIQUE, INDEX_NAME and COLUMN_NAME; the
      // lower-case table name t still finds T.
      String indexes = columns(md.getIndexInfo(null, "PUBLIC", "t", false, true), 3, 4, 6, 9);
      assertTrue(indexes.contains("|T,true,IX_NAME,NAME") && indexes.contains("|T,false,PK_T"), indexes);
      // Columns 3, 4, 7, 8 and 12 are the primary-key table and column, the foreign-key table and
      // column, and FK_NAME; D's imported key and T's exported key are the same FK_D row.
      assertEquals("|T,ID,D,T_ID,FK_D", columns(md.getImportedKeys(null, "PUBLIC", "D"), 3, 4, 7, 8, 12));
      assertEquals("|T,ID,D,T_ID,FK_D", columns(md.getExportedKeys(null, "PUBLIC", "T"), 3, 4, 7, 8, 12));
      // SYS_ACTIVATELICENSE is still listed here even though calls to it are refused.
      assertEquals("|OVER|SYS_ACTIVATELICENSE|TWICE", columns(md.getProcedures(null, "PUBLIC", "%"), 3));
      // Columns 4, 5 and 6 are COLUMN_NAME, COLUMN_TYPE and DATA_TYPE; 1 is procedureColumnIn and
      // 4 is Types.INTEGER.
      assertEquals("|P1,1,4|P2,1,4", columns(md.getProcedureColumns(null, "PUBLIC", "TWICE", "P%"), 4, 5, 6));
      assertEquals("|PUBLIC", columns(md.getSchemas(null, "PUB%"), 1));
      // H2 reports the in-memory database name in upper case as the catalog.
      assertEquals("|PROCEDURETEST", columns(md.getCatalogs(), 1));
      assertTrue(columns(md.getTableTypes(), 1).contains("|TABLE"));
      assertTrue(columns(md.getTypeInfo(), 1, 2).contains("|INTEGER,4"));
      try (Connection h2 = DriverManager.getConnection(SOURCE, "sa", ""))
      {
        // The function names must match what H2 reports when asked directly.
        assertEquals(columns(h2.getMetaData().getFunctions(null, "PUBLIC", "%"), 3), columns(md.getFunctions(null, "PUBLIC", "%"), 3));
      }
      // Columns 4 and 6 are COLUMN_NAME and PK_NAME; only the form of the key name is checked.
      assertTrue(columns(md.getPrimaryKeys(null, "PUBLIC", "T"), 4, 6).matches("\\|ID,\\w+"));
      // Column 13 is COLUMN_DEF: ID has no default, and NAME's default keeps its SQL quotes.
      assertEquals("|ID,null|NAME,'none'", columns(md.getColumns(null, "PUBLIC", "T", "%"), 4, 13));
    }
  }

  /**
   * The rows as "|a,b|c,d", of the given columns or of all.
   */
  private static String columns(ResultSet rs, int... index) throws SQLException
  {
    StringBuilder sb = new StringBuilder();
    while (rs.next())
    {
      // With no indexes given, every column of the row is printed in order from 1; otherwise only
      // the given columns, in the given order.
      int n = index.length == 0 ? rs.getMetaData().getColumnCount() : index.length;
      for (int i = 0; i < n; i++) sb.append(i == 0 ? "|" : ",").append(rs.getString(index.length == 0 ? i + 1 : index[i]));
    }
    // An empty result gives the empty string.
    return sb.toString();
  }
}
