/*
 * Checks that each write statement sent through the peldador driver lands in the H2 database, by
 * reading the outcome straight from H2 rather than through the driver. Each test creates its own
 * tables in the in-memory database named by SOURCE, except PARTS, which is seeded once before all
 * tests and which several tests update or query. Driver connections use URL, sometimes with one
 * more option appended after a semicolon to choose the batch, insert or update path or a
 * validation rule. Refusals are checked by a fixed phrase in the SQLException message the driver
 * raises.
 */
package PeldaDor;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Writing data through the driver over an H2 source, read back from the source itself: UPDATE
 * (UpdateExecutor) and its checks, INSERT ... SELECT, batches, UPSERT, the bulk and row-by-row
 * paths, DELETE, MERGE and transaction statements.
 */
public class UpdateTest
{
  /**
   * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so rows
   * written through the driver are still there for the separate H2 connection that checks them.
   */
  private static final String SOURCE = "jdbc:h2:mem:updatetest;DB_CLOSE_DELAY=-1";
  /**
   * The H2 URL holds semicolons, the same character that separates the driver's own options, so it
   * is wrapped in quotes inside the URL property; tests append further options after User=sa.
   */
  private static final String URL = "jdbc:peldador:URL=\"" + SOURCE + "\";User=sa";

  @BeforeAll
  static void createSource() throws Exception
  {
    // Opens H2 directly as sa with an empty password, the same credentials the driver URL names.
    try (Connection h2 = DriverManager.getConnection(SOURCE, "sa", "");
         Statement st = h2.createStatement())
    {
      st.execute("CREATE TABLE PARTS (ID INT PRIMARY KEY, NAME VARCHAR(20), QTY INT)");
      // Three rows whose QTY values 10, 20 and 30 are what updatesRowsAndReadsThemBack starts
      // from.
      st.execute("INSERT INTO PARTS VALUES (1, 'bolt', 10), (2, 'nut', 20), (3, 'gear', 30)");
    }
  }

  /**
   * Runs each statement on the given JDBC URL through DialectTest and, as the expectations here
   * show, returns rows as comma-joined strings with SQL NULL written as "null", for example "1,x".
   */
  private static List<String> source(String url, String... sql) throws Exception
  {
    return DialectTest.source(url, sql);
  }

  /**
   * Fails the test if executeUpdate succeeds; otherwise returns the exception text so callers can
   * look for the driver's phrase in it.
   */
  private static String message(Statement st, String sql)
  {
    return assertThrows(SQLException.class, () -> st.executeUpdate(sql)).getMessage();
  }

  @Test
  void insertsTheRowsOfASelect() throws Exception
  {
    source(SOURCE, "CREATE TABLE COPY_A (ID INT PRIMARY KEY, NAME VARCHAR(20))", "INSERT INTO COPY_A VALUES (1, 'x'), (2, 'y')",
        "CREATE TABLE COPY_B (ID INT PRIMARY KEY, NAME VARCHAR(20))");
    try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement())
    {
      // Both rows of COPY_A are copied, so the update count is 2, not the count of a single VALUES
      // row.
      assertEquals(2, st.executeUpdate("INSERT INTO COPY_B SELECT * FROM COPY_A"));
    }
    assertEquals(List.of("1,x", "2,y"), source(SOURCE, "SELECT * FROM COPY_B ORDER BY ID"));
  }

  @Test
  void runsBatches() throws Exception
  {
    source(SOURCE, "CREATE TABLE BATCHED (ID INT PRIMARY KEY, NAME VARCHAR(20))");
    // BatchOperationMode=General selects the driver's general batch path for both the prepared
    // batch and the statement batch below.
    try (Connection c = DriverManager.getConnection(URL + ";BatchOperationMode=General");
         PreparedStatement ps = c.prepareStatement("INSERT INTO BATCHED VALUES (?, ?)"); Statement st = c.createStatement())
    {
      for (int i = 1; i <= 3; i++)
      {
        ps.setInt(1, i);
        ps.setString(2, "n" + i);
        ps.addBatch();
      }
      // One count per added parameter set: three inserts of one row each.
      assertArrayEquals(new int[] {1, 1, 1}, ps.executeBatch());
      st.addBatch("UPDATE BATCHED SET NAME = 'x' WHERE ID > 1");
      st.addBatch("DELETE FROM BATCHED WHERE ID = 3");
      // Statement batches report a count per statement in order: the UPDATE matches IDs 2 and 3,
      // giving 2, then the DELETE removes ID 3, giving 1, which leaves rows 1,n1 and 2,x.
      assertArrayEquals(new int[] {2, 1}, st.executeBatch());
    }
    assertEquals(List.of("1,n1", "2,x"), source(SOURCE, "SELECT * FROM BATCHED ORDER BY ID"));
  }

  @Test
  void insertsComputedValuesOfSeveralRows() throws Exception
  {
    source(SOURCE, "CREATE TABLE COMPUTED (ID INT PRIMARY KEY, NAME VARCHAR(20), QTY INT)");
    try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement();
         PreparedStatement ps = c.prepareStatement("INSERT INTO COMPUTED (ID, QTY) VALUES (?, ABS(?) + 1)"))
    {
      // Row 1 gets QTY 2 + 1 = 3. Row 2's subquery sees an empty table and gives 0, so the whole
      // statement is evaluated before either row is written.
      assertEquals(2, st.executeUpdate("INSERT INTO COMPUTED (ID, QTY) VALUES (1, 2 + 1), (2, (SELECT COUNT(*) FROM COMPUTED))"));
      assertEquals(2, st.executeUpdate("INSERT INTO COMPUTED (ID, NAME) VALUES (3, UPPER('abc')), (4, 'x' || 'y')"));
      // ID 1 already exists, so its QTY becomes ABS(-7) = 7 while NAME stays null; ID 5 is new.
      // Both count, giving 2.
      assertEquals(2, st.executeUpdate("UPSERT INTO COMPUTED (ID, QTY) VALUES (1, ABS(-7)), (5, 5)"));
      for (int i = 6; i <= 7; i++)
      {
        ps.setInt(1, i);
        ps.setInt(2, -i);
        ps.addBatch();
      }
      // Each parameter set computes ABS(-i) + 1, so ID 6 gets 7 and ID 7 gets 8.
      assertArrayEquals(new int[] {1, 1}, ps.executeBatch());
    }
    // Rows 3 and 4 show that the functions in the VALUES lists were computed: UPPER('abc') gives
    // ABC and 'x' || 'y' gives xy.
    assertEquals(List.of("1,null,7", "2,null,0", "3,ABC,null", "4,xy,null", "5,null,5", "6,null,7", "7,null,8"),
        source(SOURCE, "SELECT * FROM COMPUTED ORDER BY ID"));
  }

  /** UPSERT of a new row and an existing one, as the source's dialect writes it; a table without a key is refused. */
  private static void upserts(String source, String url) throws Exception
  {
    // Drops both tables first so the helper can run again on a database that outlives the test,
    // such as the PostgreSQL one.
    source(source, "DROP TABLE IF EXISTS ups", "DROP TABLE IF EXISTS upsnk", "CREATE TABLE ups (id INT PRIMARY KEY, name VARCHAR(20))",
        "CREATE TABLE upsnk (x INT)", "INSERT INTO ups VALUES (1, 'a')");
    try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement();
         PreparedStatement ps = c.prepareStatement("UPSERT INTO ups (id, name) VALUES (?, ?)"))
    {
      // ID 2 is inserted and ID 1 changes from 'a' to 'z'; the new row and the replaced row each
      // count, giving 2.
      assertEquals(2, st.executeUpdate("UPSERT INTO ups (id, name) VALUES (2, 'b'), (1, 'z')"));
      ps.setInt(1, 3);
      ps.setString(2, "c");
      // A parameterised UPSERT of a new key counts one row.
      assertEquals(1, ps.executeUpdate());
      // Without a column list the rows take the table's columns.
      assertEquals(2, st.executeUpdate("UPSERT INTO ups VALUES (4, 'd'), (3, 'x')"));
      // upsnk has no primary key, so the driver cannot tell which row an UPSERT would replace and
      // refuses it.
      assertTrue(message(st, "UPSERT INTO upsnk (x) VALUES (1)").contains("This update, delete or upsert operation requires a primary key."));
    }
    // Row 3 was first inserted as 'c' and then replaced by 'x' in the UPSERT that had no column
    // list.
    assertEquals(List.of("1,z", "2,b", "3,x", "4,d"), source(source, "SELECT * FROM ups ORDER BY id"));
  }

  @Test
  void upsertsInTheSourcesForm() throws Exception
  {
    upserts(SOURCE, URL);
    // A second, separate in-memory database in H2's DB2 mode, so the same UPSERTs are checked
    // through another dialect.
    String db2 = "jdbc:h2:mem:updatetest_db2;MODE=DB2;DB_CLOSE_DELAY=-1";
    upserts(db2, "jdbc:peldador:URL=\"" + db2 + "\";User=sa");
  }

  @Test
  void upsertsOnPostgreSql() throws Exception
  {
    String pg = System.getenv("POSTGRES_URL");
    // The test is skipped rather than failed when no PostgreSQL URL is given. The driver URL gets
    // no User option, so the given URL is passed on as it stands.
    Assumptions.assumeTrue(pg != null, "POSTGRES_URL is not set");
    upserts(pg, "jdbc:peldador:URL=\"" + pg + "\"");
  }

  @Test
  void bulkInsertsThroughTempTables() throws Exception
  {
    source(SOURCE, "CREATE TABLE BULKED (ID INT PRIMARY KEY, NAME VARCHAR(20))");
    // InsertOptimizationBehavior=BULK sends multi-row inserts down the driver's bulk path.
    try (Connection c = DriverManager.getConnection(URL + ";InsertOptimizationBehavior=BULK"); Statement st = c.createStatement())
    {
      assertEquals(2, st.executeUpdate("INSERT INTO BULKED (ID, NAME) VALUES (1, 'a'), (2, 'b')"));
      assertEquals(2, st.executeUpdate("INSERT INTO BULKED VALUES (3, 'c'), (4, 'd')"));
      // #STAGE is not a table in H2; the driver keeps it as a temporary table, and the final check
      // shows that it never reaches BULKED on its own.
      assertEquals(2, st.executeUpdate("INSERT INTO #STAGE (ID, NAME) VALUES (5, 'e'), (6, 'f')"));
      // Reading #STAGE copies rows 5 and 6 into BULKED.
      assertEquals(2, st.executeUpdate("INSERT INTO BULKED SELECT * FROM #STAGE"));
      // After one read the staging table is gone, so a second copy from it fails.
      assertTrue(message(st, "INSERT INTO BULKED SELECT * FROM #STAGE").contains("The table [#STAGE] does not exist."));
      // An unknown column is refused, and BULKED still ends with six rows.
      assertTrue(message(st, "INSERT INTO BULKED (ID, NOPE) VALUES (7, 1), (8, 2)").contains("The column [NOPE] does not exist."));
    }
    assertEquals(List.of("1,a", "2,b", "3,c", "4,d", "5,e", "6,f"), source(SOURCE, "SELECT * FROM BULKED ORDER BY ID"));
  }

  @Test
  void updatesRowByRowWithParameters() throws Exception
  {
    source(SOURCE, "CREATE TABLE BYROW (ID INT PRIMARY KEY, QTY INT, CAT INT)", "INSERT INTO BYROW VALUES (1, 1, 1), (2, 2, 2), (3, 3, 2)",
        "CREATE TABLE NOKEY (X INT, Y INT)");
    // UpdateOptimizationBehavior=MULTIPLE takes the row-by-row path. With the parameters bound,
    // CAT = 2 matches IDs 2 and 3, giving a count of 2.
    try (Connection c = DriverManager.getConnection(URL + ";UpdateOptimizationBehavior=MULTIPLE");
         PreparedStatement ps = c.prepareStatement("UPDATE BYROW SET QTY = ? WHERE CAT = ?"))
    {
      ps.setInt(1, 77);
      ps.setInt(2, 2);
      assertEquals(2, ps.executeUpdate());
      // That path finds rows by their key, so a table with no primary key is refused.
      assertTrue(message(c.createStatement(), "UPDATE NOKEY SET Y = 1 WHERE X = 1").contains("This update, delete or upsert operation requires a primary key."));
    }
    assertEquals(List.of("1,1", "2,77", "3,77"), source(SOURCE, "SELECT ID, QTY FROM BYROW ORDER BY ID"));
  }

  @Test
  void updatesThroughAStagingTable() throws Exception
  {
    source(SOURCE, "CREATE TABLE STAGED (ID INT PRIMARY KEY, QTY INT, CAT INT)", "INSERT INTO STAGED VALUES (1, 1, 1), (2, 2, 2), (3, 3, 2)");
    // UpdateOptimizationBehavior=BULK routes the UPDATE through a staging table. The count is
    // still the number of matched rows: IDs 2 and 3.
    try (Connection c = DriverManager.getConnection(URL + ";UpdateOptimizationBehavior=BULK"); Statement st = c.createStatement())
    {
      assertEquals(2, st.executeUpdate("UPDATE STAGED SET QTY = 99 WHERE CAT = 2"));
    }
    assertEquals(List.of("1,1", "2,99", "3,99"), source(SOURCE, "SELECT ID, QTY FROM STAGED ORDER BY ID"));
  }

  @Test
  void updatesJoinedWithOtherTables() throws Exception
  {
    source(SOURCE, "CREATE TABLE JOINED (ID INT PRIMARY KEY, NAME VARCHAR(20), QTY INT, CAT INT)",
        "INSERT INTO JOINED VALUES (1, 'a', 1, 1), (2, 'b', 2, 2), (3, 'c', 3, 3)", "CREATE TABLE JCATS (CID INT PRIMARY KEY, FACTOR INT)",
        "INSERT INTO JCATS VALUES (1, 10), (2, 20)");
    try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement())
    {
      // JCATS has CID 1 and 2, so only JOINED rows 1 and 2 match: their QTY becomes 10 and 20, and
      // NAME becomes x. Row 3, with CAT 3, is unmatched.
      assertEquals(2, st.executeUpdate("UPDATE JOINED SET QTY = j.FACTOR, NAME = 'x' FROM JOINED, JCATS j WHERE j.CID = JOINED.CAT"));
      // With the JOIN ... ON form, an assignment computed from a joined column is refused, and no
      // row changes.
      assertTrue(message(st, "UPDATE JOINED SET QTY = j.FACTOR * 2 FROM JOINED JOIN JCATS j ON j.CID = JOINED.CAT")
          .contains("Expression cannot be assigned in UPDATE statement"));
      // The target named by its alias among the sources.
      assertEquals(2, st.executeUpdate("UPDATE t SET t.QTY = j.CID FROM JOINED t INNER JOIN JCATS j ON j.CID = t.CAT"));
      // The target that is no source, by its name and by an alias.
      assertEquals(List.of(2, 1), List.of(st.executeUpdate("UPDATE JOINED SET QTY = j.FACTOR FROM JCATS j WHERE j.CID = JOINED.CAT - 1"),
          st.executeUpdate("UPDATE JOINED AS t SET NAME = 'z' FROM JCATS j WHERE j.CID = t.ID AND j.FACTOR = 10")));
    }
    // Trace: after the aliased update, row 1 has QTY 1 and row 2 has QTY 2. CAT - 1 then matches
    // rows 2 and 3, giving them FACTOR 10 and 20. Only ID 1 has a CID with FACTOR 10, so only row
    // 1 gets NAME z.
    assertEquals(List.of("1,z,1", "2,x,10", "3,c,20"), source(SOURCE, "SELECT ID, NAME, QTY FROM JOINED ORDER BY ID"));
  }

  @Test
  void deletesButNotFromAView() throws Exception
  {
    source(SOURCE, "CREATE TABLE GONE (ID INT PRIMARY KEY)", "INSERT INTO GONE VALUES (1), (2), (3)", "CREATE VIEW GONE_V AS SELECT * FROM GONE");
    try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement())
    {
      // Rows 2 and 3 are removed.
      assertEquals(2, st.executeUpdate("DELETE FROM GONE WHERE ID > 1"));
      // The driver refuses writes to a view, so row 1 survives in GONE.
      assertTrue(message(st, "DELETE FROM GONE_V WHERE ID = 1").contains("Views cannot be inserted, updated or deleted."));
    }
    assertEquals(List.of("1"), source(SOURCE, "SELECT ID FROM GONE"));
  }

  @Test
  void mergesFromADerivedTable() throws Exception
  {
    source(SOURCE, "CREATE TABLE MERGED (ID INT PRIMARY KEY, QTY INT)", "INSERT INTO MERGED VALUES (1, 0)", "CREATE TABLE MERGE_SRC (ID INT, QTY INT)", "INSERT INTO MERGE_SRC VALUES (1, 10), (2, 20)");
    try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement())
    {
      // The source is a subquery aliased s. ID 1 matches and its QTY becomes 10; ID 2 does not and
      // is inserted. Each counts once, giving 2.
      assertEquals(2, st.executeUpdate("MERGE INTO MERGED USING (SELECT ID, QTY FROM MERGE_SRC) s ON (MERGED.ID = s.ID) "
          + "WHEN MATCHED THEN UPDATE SET QTY = s.QTY WHEN NOT MATCHED THEN INSERT (ID, QTY) VALUES (s.ID, s.QTY)"));
    }
    assertEquals(List.of("1,10", "2,20"), source(SOURCE, "SELECT * FROM MERGED ORDER BY ID"));
    // A name is the target's table before it is the source's schema.
    MergeStatement merge = StatementWrapper.parse("MERGE INTO x.s USING s.t ON (s.ID = t.ID) WHEN MATCHED THEN DELETE").getMerge();
    // findTable("s") returns the very object of the target x.s, not the schema s of the source
    // s.t. Only the parser is involved, with no connection.
    assertSame(merge.getTargetTable(), merge.findTable("s"));
  }

  @Test
  void transactionStatements() throws Exception
  {
    source(SOURCE, "CREATE TABLE TX (ID INT PRIMARY KEY)");
    try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement())
    {
      st.execute("BEGIN");
      st.executeUpdate("INSERT INTO TX VALUES (1)");
      // The ROLLBACK discards ID 1, which was inserted after BEGIN.
      st.execute("ROLLBACK");
      st.execute("BEGIN TRANSACTION");
      st.executeUpdate("INSERT INTO TX VALUES (2)");
      // Only ID 2, committed after BEGIN TRANSACTION, reaches H2.
      st.execute("COMMIT");
      // Auto-commit is on again after COMMIT, so these statements change the mode only for the
      // span of one transaction.
      assertTrue(c.getAutoCommit());
      assertTrue(c.getMetaData().supportsTransactionIsolationLevel(Connection.TRANSACTION_SERIALIZABLE));
    }
    assertEquals(List.of("2"), source(SOURCE, "SELECT ID FROM TX"));
  }

  @Test
  void updatesRowsAndReadsThemBack() throws Exception
  {
    try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement())
    {
      // The OR matches IDs 1 and 2, so the count is 2.
      assertEquals(2, st.executeUpdate("UPDATE PARTS SET QTY = 5 WHERE ID = 1 OR ID = 2"));
      try (ResultSet rs = st.executeQuery("SELECT ID, QTY FROM PARTS ORDER BY ID"))
      {
        // QTY values expected in ID order, read back through the driver itself rather than through
        // H2. Row 3 keeps its seeded 30.
        int[] expected = { 5, 5, 30 };
        for (int i = 0; i < 3; i++)
        {
          assertTrue(rs.next());
          assertEquals(expected[i], rs.getInt(2), "row " + rs.getInt(1));
        }
      }
    }
    // A SET function of the source where the engine computes the WHERE (ABS with NumericFunctions=).
    source(SOURCE, "CREATE TABLE CASED (ID INT PRIMARY KEY, NAME VARCHAR(20), QTY INT)", "INSERT INTO CASED VALUES (1, 'ann', -30), (2, 'bob', 20), (3, 'cid', 25)");
    try (Connection c = DriverManager.getConnection(URL + ";NumericFunctions="); Statement st = c.createStatement())
    {
      // ABS(-30) = 30 and 25 exceed 22, while 20 does not, so only rows 1 and 3 have their names
      // upper-cased.
      assertEquals(2, st.executeUpdate("UPDATE CASED SET NAME = UPPER(NAME) WHERE ABS(QTY) > 22"));
    }
    assertEquals(List.of("1,ANN", "2,bob", "3,CID"), source(SOURCE, "SELECT ID, NAME FROM CASED ORDER BY ID"));
  }

  @Test
  void refusesMissingColumnWhenAsked() throws Exception
  {
    // ValidateUpdateColumns=NotExists makes the driver reject a SET column that PARTS lacks.
    try (Connection c = DriverManager.getConnection(URL + ";ValidateUpdateColumns=NotExists"); Statement st = c.createStatement())
    {
      SQLException e = assertThrows(SQLException.class, () -> st.executeUpdate("UPDATE PARTS SET COLOUR = 'red' WHERE ID = 3"));
      assertTrue(e.getMessage().contains("Column [COLOUR] could not be updated. This column doesn't exist."), e.getMessage());
    }
    // Two insert checks are enabled at once, an unknown column and a NULL for a column that may
    // not be null; each statement below trips one of them.
    try (Connection c = DriverManager.getConnection(URL + ";ValidateInsertColumns=NotExists,Nullable"); Statement st = c.createStatement())
    {
      assertTrue(message(st, "INSERT INTO PARTS (ID, COLOUR) VALUES (9, 'red')").contains("Column [COLOUR] could not be inserted. This column doesn't exist."));
      // ID is the primary key and cannot be NULL, so the Nullable check refuses the row.
      assertTrue(message(st, "INSERT INTO PARTS (ID, QTY) VALUES (NULL, 1)").contains("Column [ID] could not be inserted. This column can`t be null."));
    }
  }

  @Test
  void keyOnlyWhereWhenAsked() throws Exception
  {
    // With AllowNonKeyColumnInWhereClause=false, a WHERE clause may test only key columns.
    try (Connection c = DriverManager.getConnection(URL + ";AllowNonKeyColumnInWhereClause=false"); Statement st = c.createStatement())
    {
      SQLException e = assertThrows(SQLException.class, () -> st.executeUpdate("UPDATE PARTS SET QTY = 7 WHERE NAME = 'gear'"));
      assertTrue(e.getMessage().contains("Only key columns are allowed in the WHERE clause"), e.getMessage());
      // The same update filtered on the key ID is accepted and changes one row.
      assertEquals(1, st.executeUpdate("UPDATE PARTS SET QTY = 7 WHERE ID = 3"));
    }
  }
}
