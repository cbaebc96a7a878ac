package PeldaDor;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * UPDATE through the driver over an H2 source: the executor (SelectWithLimit) and its checks.
 */
public class UpdateTest
{
  private static final String SOURCE = "jdbc:h2:mem:updatetest;DB_CLOSE_DELAY=-1";
  private static final String URL = "jdbc:peldador:URL=\"" + SOURCE + "\";User=sa";

  @BeforeAll
  static void createSource() throws Exception
  {
    try (Connection h2 = DriverManager.getConnection(SOURCE, "sa", "");
         Statement st = h2.createStatement())
    {
      st.execute("CREATE TABLE PARTS (ID INT PRIMARY KEY, NAME VARCHAR(20), QTY INT)");
      st.execute("INSERT INTO PARTS VALUES (1, 'bolt', 10), (2, 'nut', 20), (3, 'gear', 30)");
    }
  }

  @Test
  void updatesRowsAndReadsThemBack() throws Exception
  {
    try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement())
    {
      assertEquals(2, st.executeUpdate("UPDATE PARTS SET QTY = 5 WHERE ID = 1 OR ID = 2"));
      try (ResultSet rs = st.executeQuery("SELECT ID, QTY FROM PARTS ORDER BY ID"))
      {
        int[] expected = { 5, 5, 30 };
        for (int i = 0; i < 3; i++)
        {
          assertTrue(rs.next());
          assertEquals(expected[i], rs.getInt(2), "row " + rs.getInt(1));
        }
      }
    }
  }

  @Test
  void refusesMissingColumnWhenAsked() throws Exception
  {
    try (Connection c = DriverManager.getConnection(URL + ";ValidateUpdateColumns=NotExists"); Statement st = c.createStatement())
    {
      SQLException e = assertThrows(SQLException.class, () -> st.executeUpdate("UPDATE PARTS SET COLOUR = 'red' WHERE ID = 3"));
      assertTrue(e.getMessage().contains("Column [COLOUR] could not be updated. This column doesn't exist."), e.getMessage());
    }
  }

  @Test
  void keyOnlyWhereWhenAsked() throws Exception
  {
    try (Connection c = DriverManager.getConnection(URL + ";AllowNonKeyColumnInWhereClause=false"); Statement st = c.createStatement())
    {
      SQLException e = assertThrows(SQLException.class, () -> st.executeUpdate("UPDATE PARTS SET QTY = 7 WHERE NAME = 'gear'"));
      assertTrue(e.getMessage().contains("Only key columns are allowed in the WHERE clause"), e.getMessage());
      assertEquals(1, st.executeUpdate("UPDATE PARTS SET QTY = 7 WHERE ID = 3"));
    }
  }
}
