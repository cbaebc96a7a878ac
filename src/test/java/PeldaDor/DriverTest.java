/*
 * Drives the JDBC driver end to end over an in-process H2 database that serves as the source. A
 * one-time setup builds three tables, and each test opens its own connection through the
 * jdbc:peldador URL. Tests then check rows, metadata or the exact text of error messages. The
 * helper rows flattens a result set into one comparable string, and received reads H2's query
 * statistics to show the SQL the driver sent to the source. Some tests create tables or users
 * directly on the source before querying through the driver. That works because DB_CLOSE_DELAY=-1
 * keeps the named in-memory database alive between connections.
 */
package PeldaDor;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The driver over an H2 database in process: connecting, queries, parameters, catalog calls and
 * error messages.
 */
public class DriverTest
{
  /**
   * Named in-memory H2 database. DB_CLOSE_DELAY=-1 keeps it, with the tables made in createSource,
   * after the last connection closes, so each test's new connection sees the same data.
   */
  private static final String SOURCE = "jdbc:h2:mem:drivertest;DB_CLOSE_DELAY=-1";
  /**
   * The source URL is wrapped in double quotes so the ';' inside it stays part of that URL rather
   * than separating the driver's own properties such as User.
   */
  private static final String URL = "jdbc:peldador:URL=\"" + SOURCE + "\";User=sa";

  /**
   * Runs once before any test. CREATE TABLE IF NOT EXISTS and MERGE ... KEY (ID) make the setup
   * repeatable against the kept database without errors or duplicate rows.
   */
  @BeforeAll
  static void createSource() throws Exception
  {
    // Setup goes straight to H2, not through the driver, so it does not depend on the code under
    // test.
    try (Connection h2 = DriverManager.getConnection(SOURCE, "sa", "");
         Statement st = h2.createStatement())
    {
      st.execute("CREATE TABLE IF NOT EXISTS ITEMS (ID INT PRIMARY KEY, NAME VARCHAR(20), PRICE DECIMAL(8,2))");
      // Later expectations rest on these prices: "price > 2" keeps ids 2 (4.00) and 3 (2.25), and
      // rounding to scale 1 turns 2.25 into 2.3.
      st.execute("MERGE INTO ITEMS KEY (ID) VALUES (1, 'pen', 1.50), (2, 'ink', 4.00), (3, 'pad', 2.25)");
      st.execute("CREATE TABLE IF NOT EXISTS EMP (ID INT PRIMARY KEY, NAME VARCHAR(20), DEPT INT, SAL INT)");
      // Salaries 100 and 200 in department 1 and 300 in department 2 give the window sums checked
      // in windowFunctionsRunAtTheSource.
      st.execute("MERGE INTO EMP KEY (ID) VALUES (1, 'ann', 1, 100), (2, 'bob', 1, 200), (3, 'cy', 2, 300)");
      // ORDERS holds two array columns, read in arrayColumnsGiveTheirElements both as whole arrays
      // and as one row per element.
      st.execute("CREATE TABLE IF NOT EXISTS ORDERS (ID INT PRIMARY KEY, ITEMS INTEGER ARRAY, TAGS VARCHAR(10) ARRAY)");
      st.execute("MERGE INTO ORDERS KEY (ID) VALUES (1, ARRAY[1, 2], ARRAY['a', 'b']), (2, ARRAY[3], ARRAY['c'])");
    }
  }

  @Test
  void connects() throws Exception
  {
    // DriverManager picks the driver by the jdbc:peldador prefix, and getDriver confirms that
    // JdbcDriver is the one that accepts this URL.
    try (Connection c = DriverManager.getConnection(URL))
    {
      assertFalse(c.isClosed());
      assertTrue(DriverManager.getDriver(URL) instanceof JdbcDriver);
    }
  }

  @Test
  void connectErrors()
  {
    // An unknown property name makes the connect fail, and the message names the property.
    SQLException unknown = assertThrows(SQLException.class, () -> DriverManager.getConnection(URL + ";Colour=red"));
    assertTrue(unknown.getMessage().contains("Unknown connection property: Colour"), unknown.getMessage());
    // Port 1 on localhost has no H2 server listening, so the source connection fails and the
    // message starts with the source URL.
    SQLException unreachable = assertThrows(SQLException.class,
        () -> DriverManager.getConnection("jdbc:peldador:URL=jdbc:h2:tcp://localhost:1/none"));
    assertTrue(unreachable.getMessage().startsWith("Cannot connect to the source database jdbc:h2:tcp://localhost:1/none"),
        unreachable.getMessage());
  }

  @Test
  void selectForms() throws Exception
  {
    try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement())
    {
      // The star expands to the three ITEMS columns, so getString(2) reads NAME of the row with id
      // 1.
      try (ResultSet rs = st.executeQuery("SELECT * FROM ITEMS ORDER BY ID"))
      {
        assertEquals(3, rs.getMetaData().getColumnCount());
        assertTrue(rs.next());
        assertEquals(1, rs.getInt("ID"));
        assertEquals("pen", rs.getString(2));
      }
      // Lower-case table and column names still find the upper-case H2 table. The label is the
      // alias n as written. Of the prices, 4.00 and 2.25 exceed 2, and DESC gives ink before pad.
      try (ResultSet rs = st.executeQuery("SELECT name AS n, price FROM items WHERE price > 2 ORDER BY price DESC"))
      {
        assertEquals(2, rs.getMetaData().getColumnCount());
        assertEquals("n", rs.getMetaData().getColumnLabel(1));
        // PRICE is DECIMAL(8,2) at the source, and its JDBC type passes through unchanged.
        assertEquals(java.sql.Types.DECIMAL, rs.getMetaData().getColumnType(2));
        assertTrue(rs.getMetaData().getColumnDisplaySize(1) > 0);
        assertTrue(rs.next());
        assertEquals("ink", rs.getString("n"));
        assertTrue(rs.next());
        assertEquals("pad", rs.getString(1));
        assertFalse(rs.next());
      }
      // COUNT(*) over the three setup rows.
      try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM ITEMS"))
      {
        assertTrue(rs.next());
        assertEquals(3, rs.getInt(1));
      }
      // A SELECT without FROM, run by the source and by the engine.
      assertEquals("2", rows(st, "SELECT 1 + 1"));
      // The expected value is the text that TEXT_ENCODE gives here; per the comment above, this
      // form is evaluated by the engine rather than sent to the source.
      assertEquals("61", rows(st, "SELECT TEXT_ENCODE('a', 'UTF-8')"));
    }
  }

  /** Values of the rows, columns separated by ',' and rows by ';'. */
  static String rows(Statement st, String sql) throws SQLException
  {
    // Builds e.g. "1,pen;2,ink" for two rows of two columns. An empty result gives "", and a SQL
    // NULL read by getString is appended as "null".
    StringBuilder sb = new StringBuilder();
    try (ResultSet rs = st.executeQuery(sql))
    {
      while (rs.next())
      {
        // The row separator goes in only once something has been written, so the first row gets
        // none.
        sb.append(sb.length() > 0 ? ";" : "");
        // Columns are numbered from 1 as in JDBC, and the count is read again from the metadata
        // for each row.
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
          sb.append(i > 1 ? "," : "").append(rs.getString(i));
      }
    }
    return sb.toString();
  }

  @Test
  void wildcardsWithAliasesAndCommaJoins() throws Exception
  {
    try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement())
    {
      // The star keeps the table's column order, and the extra aliased column follows it: ids 1
      // and 2 each end with their name repeated.
      assertEquals("1,pen,1.50,pen;2,ink,4.00,ink", rows(st, "SELECT *, name AS n FROM items WHERE id < 3 ORDER BY id"));
      // With a.id = 1 the ON clause pairs it with b.id = 2. So b.* gives 2,ink,4.00 and a.name
      // adds pen.
      assertEquals("2,ink,4.00,pen", rows(st, "SELECT b.*, a.name AS aname FROM items a JOIN items b ON b.id = a.id + 1 WHERE a.id = 1"));
      // In the comma join, a.id = b.id + 1 pairs a 2 with b 1 and a 3 with b 2, giving two rows.
      assertEquals("ink,pen;pad,ink", rows(st, "SELECT a.name, b.name FROM items a, items b WHERE a.id = b.id + 1 ORDER BY a.id"));
      // Quoted names that differ in case are two columns.
      try (Connection h2 = DriverManager.getConnection(SOURCE, "sa", ""); Statement src = h2.createStatement())
      {
        // Quoted names keep their case in H2, so "mixed" and "MIXED" are two different columns of
        // CASED.
        src.execute("CREATE TABLE IF NOT EXISTS CASED (ID INT, \"mixed\" INT, \"MIXED\" INT)");
        src.execute("MERGE INTO CASED KEY (ID) VALUES (1, 2, 3), (4, 5, 6)");
      }
      // Both quoted columns come back separately, with values 2 and 3 for id 1 and 5 and 6 for id
      // 4.
      assertEquals("1,2,3;4,5,6", rows(st, "SELECT * FROM cased ORDER BY id"));
    }
  }

  /** The statements an H2 source ran since SET QUERY_STATISTICS TRUE. */
  static String received(Statement source) throws SQLException
  {
    // H2 records statements only after SET QUERY_STATISTICS TRUE on that database; the statements
    // come back one per row, joined by ';'.
    return rows(source, "SELECT SQL_STATEMENT FROM INFORMATION_SCHEMA.QUERY_STATISTICS");
  }

  @Test
  void limitsAndDatesReachTheSourceInItsDialect() throws Exception
  {
    // Each H2 compatibility mode gets its own database name, so table T is made once per mode, and
    // the SQL sent must match that mode's syntax.
    for (String mode : new String[] {"MSSQLServer", "DB2"})
    {
      String source = "jdbc:h2:mem:drivertest" + mode + ";MODE=" + mode + ";DB_CLOSE_DELAY=-1";
      // NumericFunctions is given empty, so ABS is computed by the engine instead of the source.
      try (Connection h2 = DriverManager.getConnection(source, "sa", ""); Statement src = h2.createStatement();
           Connection c = DriverManager.getConnection("jdbc:peldador:URL=\"" + source + "\";User=sa;NumericFunctions="); Statement st = c.createStatement())
      {
        src.execute("CREATE TABLE T (ID INT, HIRED DATE)");
        src.execute("INSERT INTO T VALUES (3, DATE '2021-03-04'), (1, NULL), (2, DATE '2020-02-01')");
        // Statistics are switched on only after the setup, so received lists only what the driver
        // sent.
        src.execute("SET QUERY_STATISTICS TRUE");
        // LIMIT 2 over ids 1, 2, 3 keeps 1 and 2; the next query skips one row and keeps one,
        // giving 2.
        assertEquals("1;2", rows(st, "SELECT id FROM t ORDER BY id LIMIT 2"));
        assertEquals("2", rows(st, "SELECT id FROM t ORDER BY id LIMIT 1 OFFSET 1"));
        // Parameters bind into WHERE, LIMIT and OFFSET. id > 0 keeps all three rows, OFFSET 1
        // drops id 1, and LIMIT 2 keeps 2 and 3.
        try (PreparedStatement ps = c.prepareStatement("SELECT id FROM t WHERE id > ? ORDER BY id LIMIT ? OFFSET ?"))
        {
          ps.setInt(1, 0);
          ps.setInt(2, 2);
          ps.setInt(3, 1);
          try (ResultSet rs = ps.executeQuery())
          {
            assertTrue(rs.next() && rs.getInt(1) == 2 && rs.next() && rs.getInt(1) == 3 && !rs.next());
          }
        }
        // Typed literals as the source's dialect writes them, at the source and in the engine (ABS).
        String dates = "SELECT id, DATE '2020-06-01' FROM t WHERE hired > DATE '2020-06-01' AND hired < TIMESTAMP '2021-03-04 13:31:00'";
        // Only the row with id 3 lies strictly between the two literals. The row whose HIRED is
        // NULL fails both comparisons, and the selected literal comes back as that row's second
        // value.
        assertEquals("3,2020-06-01", rows(st, dates));
        // The added ABS filter still keeps id 3. Because ABS never reaches the source (checked
        // below), the source returns the date-filtered rows and the engine applies ABS to them.
        assertEquals("3,2020-06-01", rows(st, dates + " AND ABS(id) > 1"));
        // Month 13 is rejected before anything is sent. The position is the 0-based offset of the
        // literal's opening quote: "SELECT id FROM t WHERE hired > DATE " is 36 characters long.
        SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("SELECT id FROM t WHERE hired > DATE '2020-13-01'"));
        assertEquals("The value '2020-13-01' of the DATE literal is not valid, at position 36.", e.getMessage());
        String sent = received(src);
        // For LIMIT, DB2 mode receives FETCH FIRST, and MSSQLServer mode receives TOP (2) in the
        // select list.
        assertTrue(sent.contains(mode.equals("DB2") ? "ORDER BY id FETCH FIRST 2 ROWS ONLY" : "SELECT TOP (2) id FROM t ORDER BY id"), sent);
        // MSSQLServer mode receives the date literal as a CAST of a string to DATE, while DB2
        // keeps the DATE keyword; in both, ABS stays out of the SQL sent.
        assertTrue(sent.contains(mode.equals("DB2") ? "hired > DATE '2020-06-01'" : "hired > CAST('2020-06-01' AS DATE)") && !sent.contains("ABS"), sent);
        // LIMIT with OFFSET reaches both modes as OFFSET ... FETCH FIRST, and the word LIMIT is
        // never sent.
        assertTrue(sent.contains("ORDER BY id OFFSET 1 ROWS FETCH FIRST 1 ROWS ONLY") && !sent.contains("LIMIT"), sent);
      }
    }
  }

  @Test
  void windowFunctionsRunAtTheSource() throws Exception
  {
    try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement())
    {
      // With no engine-only functions in the query, the whole query, window function included,
      // runs at the source.
      assertEquals("ann,1;bob,2;cy,3", rows(st, "SELECT name, ROW_NUMBER() OVER (ORDER BY id) AS rn FROM emp"));
      // The partition sum is 100 + 200 = 300 for department 1 and 300 for department 2 alone, so
      // every row shows 300.
      assertEquals("ann,300;bob,300;cy,300", rows(st, "SELECT name, SUM(sal) OVER (PARTITION BY dept) FROM emp ORDER BY id"));
      // The named window covers the previous row and the current one: 100, then 100 + 200, then
      // 200 + 300.
      assertEquals("ann,100;bob,300;cy,500",
          rows(st, "SELECT name, SUM(sal) OVER w s FROM emp WINDOW w AS (ORDER BY id ROWS BETWEEN 1 PRECEDING AND CURRENT ROW) ORDER BY id"));
      // Where the engine would compute one (TEXT_ENCODE is the engine's), the window function is refused.
      SQLException e = assertThrows(SQLException.class,
          () -> st.executeQuery("SELECT TEXT_ENCODE(name, 'UTF-8'), SUM(sal) OVER (PARTITION BY dept) FROM emp"));
      assertEquals("The window function SUM is computed only by the source database, which cannot run this whole query.", e.getMessage());
      // The same refusal applies when only the window's ORDER BY needs an engine function.
      e = assertThrows(SQLException.class, () -> st.executeQuery("SELECT name, RANK() OVER (ORDER BY TEXT_ENCODE(name, 'UTF-8')) FROM emp"));
      assertTrue(e.getMessage().startsWith("The window function RANK "), e.getMessage());
      // Here the engine function sits in HAVING. That keeps the whole query from running at the
      // source, so the COUNT window is refused too.
      e = assertThrows(SQLException.class, () -> st.executeQuery(
          "SELECT dept, COUNT(*) OVER () FROM emp GROUP BY dept HAVING TEXT_ENCODE(MAX(name), 'UTF-8') IS NOT NULL AND MAX(name) <> 'cy'"));
      assertTrue(e.getMessage().startsWith("The window function COUNT "), e.getMessage());
      // An empty ORDER BY inside OVER is a syntax error; 40 is the 0-based offset of the ')' after
      // BY.
      e = assertThrows(SQLException.class, () -> st.executeQuery("SELECT name, ROW_NUMBER() OVER (ORDER BY) FROM emp"));
      assertEquals("Syntax error near ')' at position 40.", e.getMessage());
    }
  }

  @Test
  void setOperationInFromIsReadByItsFirstBranchNames() throws Exception
  {
    // The second connection leaves ABS to the engine (NumericFunctions empty), so the same set
    // operations are also read by the engine.
    try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement();
         Connection e = DriverManager.getConnection(URL + ";NumericFunctions="); Statement se = e.createStatement())
    {
      // The union's column takes the first branch's alias n. One row comes from EMP id 1 and one
      // from ITEMS id 2, sorted by value.
      assertEquals("ann;ink", rows(st, "SELECT u.n FROM (SELECT name n FROM emp WHERE id = 1 UNION SELECT name FROM items WHERE id = 2) u ORDER BY u.n"));
      // ITEMS ids 1, 2, 3 minus EMP ids 1 and 2 leave 3. The outer select reads the column by its
      // first-branch name id.
      assertEquals("3", rows(st, "SELECT id FROM (SELECT id FROM items EXCEPT SELECT id FROM emp WHERE id < 3) u"));
      // EMP ids intersected with ITEMS ids below 3 give 1 and 2, which are joined back to ITEMS
      // for their names.
      assertEquals("1,pen;2,ink", rows(st, "SELECT u.id, i.name FROM (SELECT id FROM emp INTERSECT SELECT id FROM items WHERE id < 3) u JOIN items i ON i.id = u.id ORDER BY u.id"));
      // The engine computes ABS over the union's rows.
      assertEquals("1;100;200", rows(se, "SELECT ABS(u.n) FROM (SELECT sal - 2 * sal n FROM emp WHERE id < 3 UNION ALL SELECT id FROM items WHERE id = 1) u ORDER BY 1"));
      // The first branch names the column n, so name is unknown here even though the second branch
      // selects a column called name.
      SQLException unknown = assertThrows(SQLException.class, () -> st.executeQuery("SELECT u.name FROM (SELECT name n FROM emp UNION SELECT name FROM items) u"));
      assertEquals("Unknown column 'name'.", unknown.getMessage());
    }
  }

  @Test
  void preparedStatement() throws Exception
  {
    try (Connection c = DriverManager.getConnection(URL);
         PreparedStatement ps = c.prepareStatement("SELECT NAME FROM ITEMS WHERE ID = ?"))
    {
      // Binding 2 selects ink; rebinding to 3 runs the same prepared statement again for pad.
      ps.setInt(1, 2);
      try (ResultSet rs = ps.executeQuery())
      {
        assertTrue(rs.next());
        assertEquals("ink", rs.getString(1));
        assertFalse(rs.next());
      }
      ps.setInt(1, 3);
      try (ResultSet rs = ps.executeQuery())
      {
        assertTrue(rs.next());
        assertEquals("pad", rs.getString(1));
      }
      // After clearParameters, running fails and names the first unbound parameter by its 1-based
      // index.
      ps.clearParameters();
      SQLException unbound = assertThrows(SQLException.class, ps::executeQuery);
      assertEquals("Unable to bind the parameter: 1.", unbound.getMessage());
    }
    // A parameter of the select list takes its value, where the source computes the rows and where the engine does.
    try (Connection c = DriverManager.getConnection(URL); Connection e = DriverManager.getConnection(URL + ";NumericFunctions=");
         PreparedStatement ps = c.prepareStatement("SELECT ID, ? AS K FROM ITEMS WHERE ID < ? ORDER BY ID");
         PreparedStatement pe = e.prepareStatement("SELECT ABS(ID), ? FROM ITEMS WHERE ID < 3 ORDER BY ID"))
    {
      // Parameter 1 is in the select list and parameter 2 in WHERE: ID < 3 keeps ids 1 and 2. In
      // pe, ABS sends the work to the engine, so the engine supplies the select-list value.
      ps.setString(1, "K");
      ps.setInt(2, 3);
      pe.setString(1, "E");
      StringBuilder text = new StringBuilder();
      // Rows of both statements are appended in turn, first ps then pe.
      for (PreparedStatement p : new PreparedStatement[] { ps, pe })
        for (ResultSet rs = p.executeQuery(); rs.next(); ) text.append(rs.getString(1)).append(',').append(rs.getString(2)).append(';');
      assertEquals("1,K;2,K;1,E;2,E;", text.toString());
    }
    // Times, small numbers, floats and bytes are bound with their types.
    try (Connection c = DriverManager.getConnection(URL);
         PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM ITEMS WHERE ? = CAST('10:20:30' AS TIME) AND ? = 5 AND ? > 1 AND ? IS NOT NULL"))
    {
      // Each condition holds for every row only if the value keeps its type (time, short, float,
      // byte array), so the count is all 3 rows.
      ps.setTime(1, java.sql.Time.valueOf("10:20:30"));
      ps.setShort(2, (short) 5);
      ps.setFloat(3, 1.5f);
      ps.setBytes(4, new byte[] { 3 });
      ResultSet rs = ps.executeQuery();
      assertTrue(rs.next());
      assertEquals(3, rs.getInt(1));
    }
    // executeQuery of a change and executeUpdate of a query refuse before they run: the rows stay as they were.
    try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement();
         PreparedStatement delete = c.prepareStatement("DELETE FROM ITEMS WHERE ID = 3"))
    {
      // The three refusals are collected in call order, and then the ids are listed to show that
      // no row was inserted or deleted.
      StringBuilder text = new StringBuilder(assertThrows(SQLException.class, () -> st.executeQuery("INSERT INTO ITEMS VALUES (9, 'cap', 1)")).getMessage())
          .append(' ').append(assertThrows(SQLException.class, delete::executeQuery).getMessage())
          .append(' ').append(assertThrows(SQLException.class, () -> st.executeUpdate("SELECT * FROM EMP")).getMessage());
      for (ResultSet rs = st.executeQuery("SELECT ID FROM ITEMS ORDER BY ID"); rs.next(); ) text.append(' ').append(rs.getInt(1));
      assertEquals("The statement did not return rows. The statement did not return rows. The statement returns rows. 1 2 3", text.toString());
    }
    // So do an UPSERT, a MERGE and DDL: the rows stay as they were and no table is made.
    try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement())
    {
      StringBuilder text = new StringBuilder();
      // Each changing statement run through executeQuery is refused with the same message.
      for (String sql : new String[] { "UPSERT INTO ITEMS (ID, NAME, PRICE) VALUES (1, 'cap', 1)", "CREATE TABLE MADE (ID INT)",
          "MERGE INTO ITEMS USING EMP ON ITEMS.ID = EMP.ID WHEN MATCHED THEN UPDATE SET NAME = EMP.NAME WHEN NOT MATCHED THEN INSERT (ID) VALUES (EMP.ID)" })
        text.append(assertThrows(SQLException.class, () -> st.executeQuery(sql)).getMessage()).append(' ');
      // The three original rows are unchanged: the UPSERT did not rename id 1, and the MERGE
      // neither renamed rows nor inserted EMP ids.
      for (ResultSet rs = st.executeQuery("SELECT ID, NAME FROM ITEMS ORDER BY ID"); rs.next(); ) text.append(rs.getInt(1)).append(rs.getString(2)).append(' ');
      // The final refusal shows that CREATE TABLE MADE did not run either.
      assertEquals("The statement did not return rows. The statement did not return rows. The statement did not return rows. 1pen 2ink 3pad "
          + "The table [MADE] does not exist.", text.append(assertThrows(SQLException.class, () -> st.executeQuery("SELECT * FROM MADE")).getMessage()).toString());
    }
  }

  @Test
  void arrayColumnsGiveTheirElements() throws Exception
  {
    try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement())
    {
      StringBuilder text = new StringBuilder();
      // Read as a string, an array column gives its elements in brackets, e.g. [1, 2].
      ResultSet rs = st.executeQuery("SELECT items, tags FROM orders ORDER BY id");
      while (rs.next()) text.append(rs.getString(1)).append(' ').append(rs.getString("tags")).append(';');
      // orders_items is not created in setup. Through the driver it yields one row per element of
      // ORDERS.ITEMS, each carrying the TAGS of its order, as the expected string shows.
      rs = st.executeQuery("SELECT * FROM orders_items");
      while (rs.next()) text.append(rs.getInt("items")).append(' ').append(rs.getString("tags")).append(';');
      rs = st.executeQuery("SELECT items FROM orders WHERE id = 1");
      rs.next();
      // For an array column, getObject gives an Object[]; the cast depends on that.
      text.append(java.util.Arrays.asList((Object[])rs.getObject(1)));
      assertEquals("[1, 2] [a, b];[3] [c];1 [a, b];2 [a, b];3 [c];[1, 2]", text.toString());
    }
  }

  @Test
  void gettersRefuseNumbersOutOfRange() throws Exception
  {
    // 9000000000 exceeds INTEGER's 2147483647, 70000 exceeds SMALLINT's 32767, and -32768 is
    // exactly SMALLINT's minimum, so it still fits.
    try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement();
         ResultSet rs = st.executeQuery("SELECT CAST(9000000000 AS BIGINT) AS big, 70000 AS wide, -32768 AS least"))
    {
      rs.next();
      // Concatenation runs left to right, so the getters that succeed are read before the two that
      // throw.
      assertEquals("9000000000 70000 -32768 The value 9000000000 is out of the range of INTEGER. The value 70000 is out of the range of SMALLINT.",
          rs.getLong(1) + " " + rs.getInt(2) + " " + rs.getShort(3) + " " + assertThrows(SQLException.class, () -> rs.getInt(1)).getMessage()
          + " " + assertThrows(SQLException.class, () -> rs.getShort("wide")).getMessage());
    }
  }

  @Test
  void gettersConvertOrRefuseInPlainWords() throws Exception
  {
    try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement();
         ResultSet rs = st.executeQuery("SELECT id, price, TIMESTAMP '2020-01-02 03:04:05' AS ts FROM items WHERE id = 1"))
    {
      rs.next();
      // The DECIMAL 1.50 converted to Double prints as 1.5.
      StringBuilder text = new StringBuilder().append(rs.getObject(2, Double.class));
      // Each getter asks for a type its column cannot be converted to; the messages are kept in
      // order.
      for (Executable get : new Executable[] { () -> rs.getBytes(1), () -> rs.getDate("id"), () -> rs.getInt(3) })
        text.append(" | ").append(assertThrows(SQLException.class, get).getMessage());
      assertEquals("1.5 | The value 1 cannot be converted to VARBINARY. | The value 1 cannot be converted to DATE."
          + " | The value 2020-01-02 03:04:05.0 cannot be converted to INTEGER.", text.toString());
    }
  }

  @Test
  void rowNumbersScalesAndJavaTimeValues() throws Exception
  {
    try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement();
         ResultSet rs = st.executeQuery("SELECT price, TIMESTAMP '2020-01-15 10:20:30.123456' AS ts, DATE '2020-01-15' AS d, TIME '10:20:30' AS t FROM items ORDER BY id"))
    {
      rs.next();
      // The DECIMAL column cannot become a LocalDate; the cursor is already on the first row.
      StringBuilder text = new StringBuilder(assertThrows(SQLException.class, () -> rs.getObject(1, java.time.LocalDate.class)).getMessage());
      // do-while reads the row already positioned before calling next.
      do
        text.append(" | ").append(rs.getRow()).append(' ').append(rs.getBigDecimal(1, 1)).append(' ').append(rs.getObject(2, java.time.LocalDateTime.class))
            .append(' ').append(rs.getObject("d", java.time.LocalDate.class)).append(' ').append(rs.getObject(4, java.time.LocalTime.class));
      while (rs.next());
      // getBigDecimal(1, 1) sets scale 1, so 1.50 becomes 1.5, 4.00 becomes 4.0 and 2.25 becomes
      // 2.3. getRow counts from 1, and after next returns false it gives 0.
      assertEquals("The value 1.50 cannot be converted to DATE. | 1 1.5 2020-01-15T10:20:30.123456 2020-01-15 10:20:30"
          + " | 2 4.0 2020-01-15T10:20:30.123456 2020-01-15 10:20:30 | 3 2.3 2020-01-15T10:20:30.123456 2020-01-15 10:20:30 | 0", text.append(" | ").append(rs.getRow()).toString());
    }
  }

  @Test
  void metadata() throws Exception
  {
    try (Connection c = DriverManager.getConnection(URL))
    {
      DatabaseMetaData md = c.getMetaData();
      // The table name is given exactly, so the first row is ITEMS.
      try (ResultSet rs = md.getTables(null, null, "ITEMS", null))
      {
        assertTrue(rs.next());
        assertEquals("ITEMS", rs.getString("TABLE_NAME"));
      }
      // The first column row is ID, typed INTEGER.
      try (ResultSet rs = md.getColumns(null, null, "ITEMS", null))
      {
        assertTrue(rs.next());
        assertEquals("ID", rs.getString("COLUMN_NAME"));
        assertEquals(java.sql.Types.INTEGER, rs.getInt("DATA_TYPE"));
      }
      // ITEMS has a one-column key on ID, so KEY_SEQ is 1.
      try (ResultSet rs = md.getPrimaryKeys(null, null, "ITEMS"))
      {
        assertTrue(rs.next());
        assertEquals("ID", rs.getString("COLUMN_NAME"));
        assertEquals(1, rs.getInt("KEY_SEQ"));
      }
      // A key's columns keep their places in the key, whatever the table's order of columns.
      try (Connection h2 = DriverManager.getConnection(SOURCE, "sa", ""); Statement src = h2.createStatement())
      {
        // The key is declared as (B, A) although A comes first in the table; the ordinal positions
        // must follow the key.
        src.execute("CREATE TABLE IF NOT EXISTS CP (A INT, B INT, C VARCHAR(5), PRIMARY KEY (B, A))");
      }
      StringBuilder text = new StringBuilder();
      // unique=false asks for all indexes; both rows belong to the key index, B at position 1 and
      // A at 2, listed here in the order A then B.
      for (ResultSet rs = md.getIndexInfo(null, null, "CP", false, true); rs.next(); )
        text.append(rs.getString("INDEX_NAME")).append(' ').append(rs.getString("COLUMN_NAME")).append(' ').append(rs.getInt("ORDINAL_POSITION")).append(';');
      assertEquals("PK_CP A 2;PK_CP B 1;", text.toString());
    }
  }

  @Test
  void dropUserReachesTheSourceAsWritten() throws Exception
  {
    try (Connection h2 = DriverManager.getConnection(SOURCE, "sa", ""); Statement src = h2.createStatement();
         Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement())
    {
      // Users are made directly on the source so the driver's DROP USER has something to remove.
      src.execute("CREATE USER bob PASSWORD 'x'");
      src.execute("CREATE USER carol PASSWORD 'x'");
      // The three drops go to the source as written; IF EXISTS on a user that does not exist does
      // not raise an error.
      st.execute("DROP USER bob");
      st.execute("DROP USER IF EXISTS carol");
      st.execute("DROP USER IF EXISTS nobody");
      // H2 stores unquoted names in upper case, hence the upper-case names in the lookup.
      ResultSet rs = src.executeQuery("SELECT COUNT(*) FROM information_schema.users WHERE user_name IN ('BOB', 'CAROL')");
      assertTrue(rs.next());
      assertEquals(0, rs.getInt(1));
      // A name is required after DROP USER; position 9 is the length of "DROP USER", i.e. the end
      // of the statement.
      SQLException noName = assertThrows(SQLException.class, () -> st.execute("DROP USER"));
      assertEquals("Expected a name but found end of statement at position 9.", noName.getMessage());
    }
  }

  @Test
  void errorMessages() throws Exception
  {
    try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement())
    {
      SQLException syntax = assertThrows(SQLException.class, () -> st.executeQuery("SELECT NAME FROM ITEMS WHERE"));
      // A statement that ends after WHERE fails at its end.
      assertTrue(syntax.getMessage().startsWith("Syntax error near the end of the statement"), syntax.getMessage());
      SQLException table = assertThrows(SQLException.class, () -> st.executeQuery("SELECT * FROM nosuch"));
      assertEquals("The table [nosuch] does not exist.", table.getMessage());
      // A qualified unknown column is reported with its qualifier; an unqualified one with the
      // bare name.
      SQLException column = assertThrows(SQLException.class, () -> st.executeQuery("SELECT i.nosuch FROM items i"));
      assertEquals("Unknown column 'i.nosuch'.", column.getMessage());
      SQLException where = assertThrows(SQLException.class, () -> st.executeQuery("SELECT name FROM items WHERE nosuch = 1"));
      assertEquals("Unknown column 'nosuch'.", where.getMessage());
      // The label keeps the case written in the query. Metadata indexes are 1-based: index 5 lies
      // past the single column and index 0 lies before the first, so both are refused.
      java.sql.ResultSetMetaData md = st.executeQuery("SELECT name FROM items").getMetaData();
      assertEquals("name Column index 5 is out of range. Column index 0 is out of range.", md.getColumnLabel(1)
          + " " + assertThrows(SQLException.class, () -> md.getColumnLabel(5)).getMessage()
          + " " + assertThrows(SQLException.class, () -> md.getColumnType(0)).getMessage());
    }
  }
}
