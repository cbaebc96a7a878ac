/*
 * Runs SQL through the jdbc:peldador driver against H2 in-memory databases opened in other
 * engines' compatibility modes, and against a PostgreSQL server when POSTGRES_URL is set. Each
 * test sets up tables directly on the source, sends statements through the driver, then reads the
 * source again, or H2's query statistics, to see what the driver did and which SQL it sent.
 * alterForms runs one shared list of ALTER TABLE forms, plus each dialect's own extras, and checks
 * what is left on the renamed table.
 */
package PeldaDor;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * The source dialects through the driver: ALTER TABLE as each source's dialect writes it, names on
 * an Oracle source. The PostgreSQL tests run on the server that POSTGRES_URL names (.ci/run starts
 * one).
 */
public class DialectTest
{
  /**
   * When unset, the PostgreSQL tests are skipped through assumptions rather than failing.
   */
  private static final String PG = System.getenv("POSTGRES_URL");

  /** The rows, as "a,b" lines. */
  private static List<String> rows(ResultSet rs) throws SQLException
  {
    // The result set is closed by the try block; a SQL NULL shows as the text "null" through
    // string concatenation.
    List<String> rows = new ArrayList<String>();
    try (rs)
    {
      while (rs.next())
      {
        String row = "";
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
          row += (i > 1 ? "," : "") + rs.getString(i);
        rows.add(row);
      }
    }
    return rows;
  }

  /** Runs each statement on the source itself; the rows of the last, as "a,b" lines. */
  static List<String> source(String url, String... sql) throws Exception
  {
    // Only statements that return a result set replace rows, so the result is the last query's
    // rows, or empty if no statement returned any.
    List<String> rows = new ArrayList<String>();
    try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement st = c.createStatement())
    {
      for (String s : sql)
        if (st.execute(s))
          rows = rows(st.getResultSet());
    }
    return rows;
  }

  private static Connection driver(String source) throws SQLException
  {
    // The source URL is quoted inside the driver URL because H2 URLs carry their own semicolons.
    return DriverManager.getConnection("jdbc:peldador:URL=\"" + source + "\";User=sa");
  }

  /**
   * Each ALTER TABLE form through the driver, then what the source holds: the columns, the key and
   * the constraints of the renamed table.
   */
  private static void alterForms(String source, String... more) throws Exception
  {
    // Each run starts from fresh tables on the source itself; p gives the foreign keys a target.
    source(source, "DROP TABLE IF EXISTS dept", "DROP TABLE IF EXISTS dept2", "DROP TABLE IF EXISTS p", "CREATE TABLE p (id INT PRIMARY KEY)",
        "CREATE TABLE dept (id INT NOT NULL, name VARCHAR(40), d INT)");
    try (Connection c = driver(source); Statement st = c.createStatement())
    {
      // The list adds a column, changes it, renames and drops it, adds four named constraints,
      // drops two of them, then adds an unnamed primary key and foreign key.
      for (String sql : new String[] { "ADD loc VARCHAR(20)", "ALTER COLUMN loc VARCHAR(30)", "RENAME COLUMN loc TO place",
          "DROP COLUMN place", "ADD CONSTRAINT pk PRIMARY KEY (id)", "ADD CONSTRAINT u UNIQUE (name)", "ADD CONSTRAINT c CHECK (id > 0)",
          "ADD CONSTRAINT f FOREIGN KEY (d) REFERENCES p(id)", "DROP CONSTRAINT u", "DROP CONSTRAINT pk", "ADD PRIMARY KEY (id)",
          "ADD FOREIGN KEY (d) REFERENCES p(id)" })
        st.execute("ALTER TABLE dept " + sql);
      // The extras in more run against dept2, so this rename must come first.
      st.execute("ALTER TABLE dept RENAME TO dept2");
      for (String sql : more)
        st.execute("ALTER TABLE dept2 " + sql);
      SQLException wrong = assertThrows(SQLException.class, () -> st.execute("ALTER TABLE dept2 FROB x"));
      assertEquals("Unrecognized keyword: FROB", wrong.getMessage());
    }
    // After the list, only the named constraints C and F remain; PK and U were dropped.
    assertEquals(List.of("C", "F"), source(source, "SELECT UPPER(constraint_name) FROM information_schema.table_constraints "
        + "WHERE UPPER(table_name) = 'DEPT2' AND UPPER(constraint_name) IN ('C', 'F', 'PK', 'U') ORDER BY 1"));
    // Two foreign keys, the named f and the unnamed one, and one primary key; no unique constraint
    // is left.
    assertEquals(List.of("FOREIGN KEY,2", "PRIMARY KEY,1"), source(source, "SELECT constraint_type, COUNT(*) FROM information_schema.table_constraints "
        + "WHERE UPPER(table_name) = 'DEPT2' AND constraint_type IN ('FOREIGN KEY', 'PRIMARY KEY', 'UNIQUE') GROUP BY constraint_type ORDER BY 1"));
  }

  /** The columns of dept2: "NAME TYPE [NOT NULL]". */
  private static List<String> columns(String source) throws Exception
  {
    // Names and types are upper-cased so that sources of different cases compare alike.
    return source(source, "SELECT UPPER(column_name) || ' ' || UPPER(data_type) || CASE WHEN is_nullable = 'NO' THEN ' NOT NULL' ELSE '' END "
        + "FROM information_schema.columns WHERE UPPER(table_name) = 'DEPT2' ORDER BY ordinal_position");
  }

  @Test
  void alterTableOnSqlServer() throws Exception
  {
    // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between the separate connections that
    // source and driver open.
    String source = "jdbc:h2:mem:dialect_mssql;MODE=MSSQLServer;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";
    // Query statistics make H2 record each executed statement in
    // information_schema.query_statistics, where the test reads the SQL the driver sent.
    source(source, "SET QUERY_STATISTICS TRUE");
    alterForms(source, "ADD sal DECIMAL(10,2)", "ALTER COLUMN sal DECIMAL(12,3)");
    assertEquals(List.of("ID INTEGER NOT NULL", "NAME CHARACTER VARYING", "D INTEGER", "SAL NUMERIC"), columns(source));
    List<String> sent = source(source, "SELECT sql_statement FROM information_schema.query_statistics WHERE sql_statement LIKE 'ALTER%'");
    // The driver sends the column name in brackets.
    assertTrue(sent.contains("ALTER TABLE dept ALTER COLUMN [loc] VARCHAR(30)"), sent.toString());
    assertTrue(sent.contains("ALTER TABLE dept2 ALTER COLUMN [sal] DECIMAL(12,3)"), sent.toString());
  }

  @Test
  void alterTableOnOracle() throws Exception
  {
    String source = "jdbc:h2:mem:dialect_oracle;MODE=Oracle;DB_CLOSE_DELAY=-1";
    source(source, "SET QUERY_STATISTICS TRUE");
    alterForms(source, "ADD (a INT, b NUMBER(10,2))", "MODIFY (a VARCHAR2(12))", "ADD (budget NUMBER(12,2) DEFAULT 0 NOT NULL)");
    assertEquals(List.of("ID INTEGER NOT NULL", "NAME CHARACTER VARYING", "D INTEGER", "A CHARACTER VARYING", "B NUMERIC", "BUDGET NUMERIC NOT NULL"),
        columns(source));
    List<String> sent = source(source, "SELECT sql_statement FROM information_schema.query_statistics WHERE sql_statement LIKE 'ALTER%'");
    // For Oracle the driver quotes names in upper case.
    assertTrue(sent.contains("ALTER TABLE \"DEPT\" MODIFY (\"LOC\" VARCHAR(30))"), sent.toString());
    assertTrue(sent.contains("ALTER TABLE \"DEPT2\" ADD ( \"A\" INT, \"B\" NUMBER(10,2))"), sent.toString());
  }

  @Test
  void alterTableOnPostgreSql() throws Exception
  {
    Assumptions.assumeTrue(PG != null, "POSTGRES_URL is not set");
    // PostgreSQL itself takes neither ALTER COLUMN c type nor NOT NULL without SET: its dialect writes them.
    alterForms(PG, "ALTER COLUMN d SET NOT NULL", "ALTER d TYPE BIGINT", "ADD c INT NOT NULL DEFAULT 0");
    // Column d keeps its NOT NULL and now has type BIGINT; c was added with NOT NULL.
    assertEquals(List.of("ID INTEGER NOT NULL", "NAME CHARACTER VARYING", "D BIGINT NOT NULL", "C INTEGER NOT NULL"), columns(PG));
  }

  @Test
  void namesOnOracle() throws Exception
  {
    String source = "jdbc:h2:mem:dialect_names;MODE=Oracle;DB_CLOSE_DELAY=-1";
    source(source, "CREATE TABLE dept (id INT PRIMARY KEY, name VARCHAR(40) DEFAULT 'New')");
    try (Connection c = driver(source); Statement st = c.createStatement())
    {
      // One statement inserts two rows and reports 2.
      assertEquals(2, st.executeUpdate("INSERT INTO dept (id, name) VALUES (1, 'Sales'), (2, 'Research')"));
      assertEquals(1, st.executeUpdate("UPDATE dept SET name = 'R&D' WHERE id = 2"));
      try (ResultSet rs = st.executeQuery("SELECT name AS n FROM dept WHERE id > 1"))
      {
        assertTrue(rs.next());
        // The unquoted alias n comes back as the label "N".
        assertEquals("R&D", rs.getString("N"));
        assertFalse(rs.next());
      }
      // The DEFAULT keyword takes the column's default, which the next check reads as New.
      assertEquals(1, st.executeUpdate("INSERT INTO dept (id, name) VALUES (3, DEFAULT)"));
    }
    assertEquals(List.of("3,New"), source(source, "SELECT * FROM dept WHERE id = 3"));
  }

  @Test
  void copyIntoPostgreSql() throws Exception
  {
    Assumptions.assumeTrue(PG != null, "POSTGRES_URL is not set");
    // The file is made readable by all users; PosixFilePermissions throws on file systems without
    // POSIX permissions.
    Path csv = Files.createTempFile("dept", ".csv", PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-r--r--")));
    // The third row's name is quoted because it contains a comma.
    Files.writeString(csv, "1,Sales\n2,Research\n3,\"Ops, North\"\n");
    source(PG, "DROP TABLE IF EXISTS copied", "CREATE TABLE copied (id INT, name VARCHAR(40))");
    try (Connection c = driver(PG); Statement st = c.createStatement())
    {
      assertEquals(3, st.executeUpdate("COPY copied (id, name) FROM '" + csv + "' WITH (FORMAT csv)"));
      SQLException noFile = assertThrows(SQLException.class, () -> st.execute("COPY copied FROM"));
      // Position 16 is the length of "COPY copied FROM", the end of the text, where the file name
      // is missing.
      assertEquals("Syntax error near the end of the statement at position 16.", noFile.getMessage());
    }
    Files.delete(csv);
    // The quoted field keeps its comma once loaded.
    assertEquals(List.of("1,Sales", "2,Research", "3,Ops, North"), source(PG, "SELECT * FROM copied ORDER BY id"));
  }

  @Test
  void pivotAndUnpivot() throws Exception
  {
    String source = "jdbc:h2:mem:dialect_pivot;MODE=Oracle;DB_CLOSE_DELAY=-1";
    source(source, "CREATE TABLE sales (region VARCHAR(10), qtr VARCHAR(4), amount INT)",
        "INSERT INTO sales VALUES ('N', 'Q1', 10), ('N', 'Q2', 20), ('S', 'Q1', 5), ('S', 'Q1', 7), ('S', 'Q2', 1), ('W', 'Q3', 9)",
        "CREATE TABLE q (region VARCHAR(10), q1 INT, q2 INT)", "INSERT INTO q VALUES ('N', 10, 20), ('S', 12, NULL)");
    try (Connection c = driver(source); Statement st = c.createStatement())
    {
      String pivot = " FROM sales PIVOT (SUM(amount) FOR qtr IN ('Q1' AS q1, 'Q2' AS q2)) p";
      // S has two Q1 rows, 5 and 7, summed to 12; W has only Q3, which is not in the IN list, so
      // both its columns are null.
      assertEquals(List.of("N,10,20", "S,12,1", "W,null,null"), rows(st.executeQuery("SELECT *" + pivot + " ORDER BY region")));
      // Without an alias, a clause may follow.
      assertEquals(List.of("N,10,20", "S,12,1", "W,null,null"),
          rows(st.executeQuery("SELECT * FROM sales PIVOT (SUM(amount) FOR qtr IN ('Q1' AS q1, 'Q2' AS q2)) ORDER BY region")));
      // Only S has q1 above 10.
      assertEquals(List.of("S,12,1"), rows(st.executeQuery("SELECT * FROM sales PIVOT (SUM(amount) FOR qtr IN ('Q1' AS q1, 'Q2' AS q2)) WHERE q1 > 10")));
      // The NULL q2 of S gives no row, leaving three.
      assertEquals(List.of("N,Q1,10", "N,Q2,20", "S,Q1,12"),
          rows(st.executeQuery("SELECT * FROM q UNPIVOT (amount FOR qtr IN (q1, q2)) ORDER BY region, qtr")));
      // The third column's label is the alias q2 in upper case.
      assertEquals("Q2", st.executeQuery("SELECT *" + pivot).getMetaData().getColumnLabel(3));
      assertEquals(List.of("S,1"), rows(st.executeQuery("SELECT p.region, q2" + pivot + " WHERE q1 > 10")));
      // The labels Jan and Feb replace the column names, and Feb sorts before Jan.
      assertEquals(List.of("N,Feb,20", "N,Jan,10", "S,Jan,12"),
          rows(st.executeQuery("SELECT * FROM q UNPIVOT (amount FOR qtr IN (q1 AS 'Jan', q2 AS 'Feb')) u ORDER BY region, qtr")));
      // A derived table's rows are pivoted and unpivoted as a table's, with or without its alias.
      assertEquals(List.of(List.of("N,10,20", "S,12,null"), List.of("N,Q1,10", "N,Q2,20")), List.of(
          rows(st.executeQuery("SELECT * FROM (SELECT region, qtr, amount FROM sales WHERE amount > 4) d PIVOT (SUM(amount) FOR qtr IN ('Q1' AS q1, 'Q2' AS q2)) WHERE q1 > 0 ORDER BY region")),
          rows(st.executeQuery("SELECT * FROM (SELECT region, q1, q2 FROM q WHERE q2 > 0) UNPIVOT (amount FOR qtr IN (q1, q2)) ORDER BY region, qtr"))));
      // Without an aggregate the PIVOT is rejected with this message.
      SQLException wrong = assertThrows(SQLException.class, () -> st.executeQuery("SELECT * FROM sales PIVOT (amount FOR qtr IN ('Q1'))"));
      assertEquals("Wrong pivot column specified.", wrong.getMessage());
    }
  }

  @Test
  void db2Source() throws Exception
  {
    String source = "jdbc:h2:mem:dialect_db2;MODE=DB2;DB_CLOSE_DELAY=-1";
    // flag is a SMALLINT, yet the query below compares it with TRUE.
    source(source, "CREATE TABLE t (id INT, flag SMALLINT)", "INSERT INTO t VALUES (1, 1), (2, 0)", "SET QUERY_STATISTICS TRUE");
    try (Connection c = driver(source); Statement st = c.createStatement())
    {
      assertEquals(List.of("1"), rows(st.executeQuery("SELECT id FROM t WHERE flag = TRUE")));
    }
    // DB2 9.7 has no boolean type; its own URLs need its driver class.
    assertEquals(List.of("SELECT id FROM t WHERE flag = 1"),
        source(source, "SELECT sql_statement FROM information_schema.query_statistics WHERE sql_statement LIKE '%flag =%'"));
    // A DB2 URL fails to connect, and the message names the driver class it needs.
    SQLException noDriver = assertThrows(SQLException.class, () -> driver("jdbc:db2://localhost:1/none"));
    assertEquals("Cannot connect to the source database jdbc:db2://localhost:1/none: com.ibm.db2.jcc.DB2Driver", noDriver.getMessage());
  }
}
