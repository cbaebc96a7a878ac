/*
 * Tests the statement rewriters in two ways. Some tests parse SQL into a tree, run one rewriter on
 * it and compare the SQL that ExpressionFormatter makes of the result. Others go end to end
 * through the peldador driver over an in-memory H2 database that createSource fills once. Those
 * compare the rows from rows() and, through received(), the SQL that the H2 source actually ran.
 * The driver URLs differ only in options such as NormalizationOptions or NumericFunctions, or in
 * the limited and narrow prefixes that change what the source's metadata reports.
 */
package PeldaDor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The statement rewriters: through the driver on an H2 source, and on trees built by the parser,
 * checked through the SQL the formatter makes of the rewritten tree.
 */
class RewriterTest
{
  /**
   * DB_CLOSE_DELAY=-1 keeps this named in-memory H2 database alive after its last connection
   * closes. Without it, the tables made in createSource would be gone by the time each test opens
   * its own connection.
   */
  private static final String SOURCE = "jdbc:h2:mem:rewritertest;DB_CLOSE_DELAY=-1";
  /**
   * The driver takes the whole H2 URL, in quotes, as its URL option and logs in as sa with no
   * password.
   */
  private static final String URL = "jdbc:peldador:URL=\"" + SOURCE + "\";User=sa";
  /** The same database as a source whose metadata says it runs no joins. */
  private static final String LIMITED = URL.replace("jdbc:h2:", "jdbc:limited:");
  /** The same database as a source whose metadata says it takes at most 3 columns in a select, and runs joins. */
  private static final String NARROW = URL.replace("jdbc:h2:", "jdbc:narrow:");

  /**
   * Runs once before all tests. CREATE IF NOT EXISTS and MERGE by key let it run again in the same
   * JVM without duplicate rows. The data gives dept 1 Sales and dept 2 Research, while dept 3
   * Empty has no employees. ann (100) and bob (200) work in dept 1 and cid (250) in dept 2. The
   * comma-separated tags feed the STRING_SPLIT tests.
   */
  @BeforeAll
  static void createSource() throws Exception
  {
    try (Connection h2 = DriverManager.getConnection(SOURCE, "sa", ""); java.sql.Statement st = h2.createStatement())
    {
      st.execute("CREATE TABLE IF NOT EXISTS dept (id INT PRIMARY KEY, name VARCHAR(20))");
      st.execute("CREATE TABLE IF NOT EXISTS emp (id INT PRIMARY KEY, name VARCHAR(20), dept INT, salary INT, hired DATE, tags VARCHAR(20))");
      st.execute("MERGE INTO dept KEY (id) VALUES (1, 'Sales'), (2, 'Research'), (3, 'Empty')");
      st.execute("MERGE INTO emp KEY (id) VALUES (1, 'ann', 1, 100, DATE '2020-02-01', 'a,b'), (2, 'bob', 1, 200, DATE '2021-03-04', 'c'),"
          + " (3, 'cid', 2, 250, DATE '2020-02-01', 'd,e')");
    }
  }

  private static ScopeContext select(String sql) throws Exception
  {
    // The cast holds only for SELECT text, which is all the callers pass.
    return (ScopeContext) StatementWrapper.parse(sql).getStatement();
  }

  private static String sql(Statement statement) throws Exception
  {
    // The tests assert on this text, so it fixes the exact spelling, casing and aliases expected
    // from each rewrite.
    return ExpressionFormatter.getInstance().formatStatement(statement);
  }

  private static ItemList<Expression> args(Expression... args)
  {
    ItemList<Expression> list = new ItemList<Expression>();
    for (Expression arg : args)
      list.add(arg);
    return list;
  }

  /** A connection whose tables all have the given columns. */
  private static DriverConnectionBase connection(ColumnDescriptor... columns)
  {
    // The statement factory and handler are null, so this stub serves only rewriters that read
    // column metadata. getColumns ignores catalog, schema and table and returns the same array for
    // every table.
    return new DriverConnectionBase("")
    {
      @Override
      public StatementFactory createStatementFactory()
      {
        return null;
      }

      @Override
      public Session createStatementHandler()
      {
        return null;
      }

      @Override
      public ColumnDescriptor[] getColumns(String catalog, String schema, String table)
      {
        return columns;
      }
    };
  }

  /**
   * json_count maps to an aggregate node. An unknown name still converts, to a node whose
   * evaluation gives the value "Dummy" even with null arguments.
   */
  @Test
  void functionConverterMakesAggregateAndPlaceholderNodes() throws Exception
  {
    FunctionExpressionConverter converter = new FunctionExpressionConverter();
    assertTrue(converter.convert(new FunctionColumn("json_count", args(new ColumnExpression("a")))) instanceof AggregateFunctionNode);
    EvaluationNode unknown = converter.convert(new FunctionColumn("nosuch", args(new ColumnExpression("a"))));
    assertEquals("Dummy", ((ValueExpression) unknown.evaluate(null, null)).getValue().getObject());
  }

  @Test
  void minMaxNegationCarriesTheNegationOutOfMinMaxAndSumOnly() throws Exception
  {
    // MIN(-x) equals -MAX(x) and SUM(-y) equals -SUM(y), so the negation moves outside and the
    // aggregate flips only for MIN/MAX. ABS keeps its negation inside. A rewritten top-level
    // column gets an alias such as MIN_NEGATE_x that keeps its label.
    ScopeContext select = select("SELECT MIN(NEGATE(x)), SUM(NEGATE(y)), ABS(NEGATE(z)) FROM t");
    assertTrue(new MinMaxNegationRewriter().rewriteRequest(new StatementWrapper(select)));
    assertEquals("SELECT -MAX(x) AS MIN_NEGATE_x, -SUM(y) AS SUM_NEGATE_y, ABS(-z) FROM t", sql(select));
    // Inside a larger expression or in WHERE no alias is added. MAX(NEGATE(y)) turns into -MIN(y)
    // in the same way.
    select = select("SELECT MIN(NEGATE(x)) + 1 FROM t WHERE MAX(NEGATE(y)) > 2");
    new MinMaxNegationRewriter().rewriteRequest(new StatementWrapper(select));
    assertEquals("SELECT -MAX(x) + 1 FROM t WHERE -MIN(y) > 2", sql(select));
  }

  @Test
  void columnOnlyFilterKeepsPlainColumns() throws Exception
  {
    // UPPER(b) is not a plain column, so it is removed, while a and c remain.
    ScopeContext select = select("SELECT a, UPPER(b), c FROM t");
    new ColumnOnlyFilter().rewriteRequest(new StatementWrapper(select));
    assertEquals("SELECT a, c FROM t", sql(select));
  }

  @Test
  void treeRewriterDropsTrueConditionsAndRefusesToDeleteAnOperand() throws Exception
  {
    ScopeContext select = select("SELECT a FROM t WHERE a > 1");
    Condition gt = select.getWhere();
    // Wraps the parsed condition as TRUE AND (a > 1). The rewriter must drop the TRUE side, leave
    // the very same gt node (assertSame) and report a change by returning true.
    select.setWhere(new LogicalCondition(new OperatorExpression(null, ComparisonOperator.TRUE, null), LogicalOperator.And, gt));
    assertTrue(new ColumnOnlyFilter().rewriteRequest(new StatementWrapper(select)));
    assertSame(gt, select.getWhere());

    // Returning null from rewriteColumn deletes the column. In WHERE a = 1 that would remove one
    // side of the comparison, which the rewriter refuses by throwing.
    TreeRewriter dropA = new TreeRewriter()
    {
      @Override
      protected ColumnReferenceItem rewriteColumn(ColumnReferenceItem item)
      {
        return "a".equalsIgnoreCase(item.getName()) ? null : item;
      }
    };
    Exception e = assertThrows(Exception.class, () -> dropA.rewriteRequest(StatementWrapper.parse("SELECT b FROM t WHERE a = 1")));
    assertTrue(e.getMessage().startsWith("Deleting the left or right expression"));
  }

  @Test
  void subQueryUnnesterTurnsInAndNotExistsIntoSemiAndAntiJoins() throws Exception
  {
    ScopeContext in = select("SELECT a.c FROM a WHERE a.k IN (SELECT k FROM b WHERE v > 1)");
    // IN becomes a LEFT SEMI JOIN whose ON equates the outer column with the subquery's selected
    // column. The subquery's WHERE moves to the outer WHERE with its columns qualified by b.
    new SubQueryUnnester(SubQueryType.SemiAntiJoinIN, null, new ArrayList<Exception>()).visit(in, null, null);
    assertEquals(JoinType.LEFT_SEMI, in.getTable().getJoin().getJoinType());
    assertEquals("SELECT a.c FROM a LEFT SEMI JOIN b ON a.k = b.k WHERE b.v > 1", sql(in));
    // The subquery's columns are qualified with its own schema.
    ScopeContext schemas = select("SELECT a.c FROM s1.a WHERE a.k IN (SELECT k FROM s2.b WHERE v > 1)");
    // The outer a.k stays as written, while the subquery's columns take the full s2.b qualifier in
    // both ON and WHERE.
    new SubQueryUnnester(SubQueryType.SemiAntiJoinIN, null, new ArrayList<Exception>()).visit(schemas, null, null);
    assertEquals("SELECT a.c FROM s1.a LEFT SEMI JOIN s2.b ON a.k = s2.b.k WHERE s2.b.v > 1", sql(schemas));

    ScopeContext notExists = select("SELECT a.c FROM a WHERE NOT EXISTS (SELECT * FROM b WHERE a.k = b.k)");
    // The correlation a.k = b.k becomes the ON of a LEFT ANTI JOIN, so no WHERE is left.
    new SubQueryUnnester(SubQueryType.SemiAntiJoinEXISTS, null, new ArrayList<Exception>()).visit(notExists, null, null);
    assertEquals(JoinType.LEFT_ANTI, notExists.getTable().getJoin().getJoinType());
    assertEquals("SELECT a.c FROM a LEFT ANTI JOIN b ON a.k = b.k", sql(notExists));

    ScopeContext aggregate = select("SELECT a.c FROM a WHERE a.k IN (SELECT MAX(k) FROM b)");
    // An aggregate subquery always yields one row, so it cannot become a semi join and the
    // unnester throws instead.
    Exception e = assertThrows(Exception.class,
        () -> new SubQueryUnnester(SubQueryType.SemiAntiJoinIN, null, new ArrayList<Exception>()).visit(aggregate, null, null));
    assertTrue(e.getMessage().startsWith("Normalization is not supported"));
  }

  /** The rows of the query through the driver. */
  private static String rows(String url, String sql) throws Exception
  {
    // The instance is dropped at once, so only its construction matters, and it happens before the
    // driver opens url.
    new ExecModelTest.LimitedSource();
    try (Connection c = DriverManager.getConnection(url); java.sql.Statement st = c.createStatement())
    {
      // DriverTest.rows joins columns with "," and rows with ";", the format every expected string
      // here uses.
      return DriverTest.rows(st, sql);
    }
  }

  /** What the source ran for the query. */
  private static String received(String url, String sql) throws Exception
  {
    // The H2 connection is opened straight on SOURCE, beside the driver's own, to read the
    // statistics of what the source executed.
    try (Connection h2 = DriverManager.getConnection(SOURCE, "sa", ""); java.sql.Statement src = h2.createStatement())
    {
      // Switching statistics off and then on again starts the record afresh, so what
      // DriverTest.received reads covers only the query run by rows below.
      src.execute("SET QUERY_STATISTICS FALSE");
      src.execute("SET QUERY_STATISTICS TRUE");
      rows(url, sql);
      return DriverTest.received(src);
    }
  }

  @Test
  void subqueriesRunAsSemiAndAntiJoinsWithNormalizationOptions() throws Exception
  {
    String settings = URL + ";NormalizationOptions=SemiAntiJoinIN,SemiAntiJoinEXISTS";
    // Employees with salary > 150 are bob (dept 1) and cid (dept 2), giving Sales and Research
    // sorted descending. NOT IN leaves only Empty.
    assertEquals("Sales;Research", rows(settings, "SELECT d.name FROM dept d WHERE d.id IN (SELECT dept FROM emp WHERE salary > 150) ORDER BY d.name DESC"));
    assertEquals("Empty", rows(settings, "SELECT d.name FROM dept d WHERE d.id NOT IN (SELECT dept FROM emp WHERE salary > 150)"));
    assertEquals("Research;Sales", rows(settings, "SELECT d.name FROM dept d WHERE EXISTS (SELECT * FROM emp e WHERE e.dept = d.id) ORDER BY d.name"));
    String sent = received(settings, "SELECT d.name FROM dept d WHERE NOT EXISTS (SELECT * FROM emp e WHERE e.dept = d.id)");
    // The NOT EXISTS must reach the source as a join on emp, with no EXISTS left in the SQL it
    // runs.
    assertTrue(!sent.contains("EXISTS") && sent.contains("emp"), sent);
    // name is also emp's column, which the anti join does not show to the query.
    assertEquals("Empty", rows(settings, "SELECT name FROM dept d WHERE NOT EXISTS (SELECT * FROM emp e WHERE e.dept = d.id)"));
    // An aggregate always gives a row: that EXISTS is no semi join.
    assertEquals("Empty;Research;Sales", rows(settings, "SELECT d.name FROM dept d WHERE EXISTS (SELECT COUNT(*) FROM emp e WHERE e.dept = d.id) ORDER BY d.name"));
    // Under OR, or a NOT of more than the subquery, or beside a literal, the subquery is no join: each side keeps its rows.
    assertEquals("Research;Sales", rows(settings, "SELECT d.name FROM dept d WHERE TRUE AND d.id IN (SELECT dept FROM emp) ORDER BY d.name"));
    String sales = "EXISTS (SELECT * FROM dept d WHERE d.id = e.dept AND d.name = 'Sales')";
    assertEquals("ann;bob;cid", rows(settings, "SELECT name FROM emp e WHERE e.salary > 220 OR " + sales + " ORDER BY name"));
    assertEquals("ann;cid", rows(settings, "SELECT name FROM emp e WHERE NOT (e.salary > 150 AND " + sales + ") ORDER BY name"));
    // Two IN subqueries under AND make two joins, whichever comes first, also with a NOT IN.
    String paid = "e.id IN (SELECT id FROM emp WHERE salary > 150)", inSales = "e.dept IN (SELECT id FROM dept WHERE name = 'Sales')";
    // paid selects ids 2 and 3 (bob, cid), and inSales selects dept 1, so both orders of AND give
    // bob. Excluding dept 3 from paid leaves bob and cid.
    assertEquals("bob/bob/bob;cid", rows(settings, "SELECT e.name FROM emp e WHERE " + paid + " AND " + inSales)
        + "/" + rows(settings, "SELECT e.name FROM emp e WHERE " + inSales + " AND " + paid)
        + "/" + rows(settings, "SELECT e.name FROM emp e WHERE " + paid + " AND e.dept NOT IN (SELECT id FROM dept WHERE name = 'Empty') ORDER BY e.name"));
    // A subquery with a join of its own stays a subquery.
    assertEquals("ann;bob/ann;bob/Research", rows(settings, "SELECT e.name FROM emp e WHERE e.id IN (SELECT e2.id FROM emp e2, dept d WHERE e2.dept = d.id AND d.name = 'Sales') ORDER BY e.name")
        + "/" + rows(settings, "SELECT e.name FROM emp e WHERE e.id IN (SELECT e2.id FROM emp e2 JOIN dept d ON e2.dept = d.id WHERE d.name = 'Sales') ORDER BY e.name")
        + "/" + rows(settings, "SELECT d.name FROM dept d WHERE EXISTS (SELECT * FROM emp e, dept d2 WHERE e.dept = d2.id AND e.dept = d.id AND d2.name = 'Research')"));
    // So does one whose WHERE holds a subquery: the join could not carry it.
    String rich = "EXISTS (SELECT * FROM emp b WHERE b.dept = d.id AND b.salary > 220)";
    assertEquals("cid/cid", rows(settings, "SELECT e.name FROM emp e WHERE EXISTS (SELECT * FROM dept d WHERE d.id = e.dept AND " + rich + ")")
        + "/" + rows(settings, "SELECT e.name FROM emp e WHERE e.dept IN (SELECT d.id FROM dept d WHERE " + rich + ")"));
    // And so does one of some of its rows.
    assertEquals("ann;bob/Sales", rows(settings, "SELECT e.name FROM emp e WHERE e.dept IN (SELECT id FROM dept ORDER BY id LIMIT 1) ORDER BY e.name")
        + "/" + rows(settings, "SELECT d.name FROM dept d WHERE EXISTS (SELECT * FROM emp e WHERE e.dept = d.id OFFSET 1 ROWS)"));
    // CriteriaWithSubQuery makes a semi join too where the subquery's column is no key: no row comes twice.
    String criteria = URL + ";NormalizationOptions=CriteriaWithSubQuery";
    // emp.dept holds 1 twice, yet Sales comes back once, so the semi join does not repeat the
    // outer row.
    assertEquals("Research;Sales/Research;Sales", rows(criteria, "SELECT d.name FROM dept d WHERE d.id IN (SELECT dept FROM emp) ORDER BY d.name")
        + "/" + rows(criteria, "SELECT d.name FROM dept d WHERE EXISTS (SELECT * FROM emp e WHERE e.dept = d.id) ORDER BY d.name"));
  }

  @Test
  void joinReorderMakesJoinPredicatesOfCommaJoins() throws Exception
  {
    String settings = ";NormalizationOptions=SemiAntiJoinIN";
    // The comma join with its equality in WHERE reaches the source as an INNER JOIN with that
    // equality as ON.
    assertTrue(received(URL + settings, "SELECT e.name FROM emp e, dept d WHERE e.dept = d.id").contains("INNER JOIN dept AS d ON e.dept = d.id"));
    // The LIMITED source runs no joins, so the driver joins the rows itself. Salary > 150 keeps
    // bob (Sales) and cid (Research).
    assertEquals("bob,Sales;cid,Research", rows(LIMITED + settings,
        "SELECT e.name, d.name FROM emp e, dept d WHERE e.dept = d.id AND e.salary > 150 ORDER BY e.name"));
  }

  @Test
  void escapesAreRewrittenForTheSource() throws Exception
  {
    String sql = "SELECT {fn UCASE(name)}, {fn TIMESTAMPADD(SQL_TSI_DAY, 1, hired)} FROM emp WHERE hired = {d '2020-02-01'} ORDER BY id";
    // ann and cid were hired on the compared day. TIMESTAMPADD of one day moves it one day on, and
    // UCASE upper-cases their names.
    assertEquals("ANN,2020-02-02;CID,2020-02-02", rows(URL, sql));
    String sent = received(URL, sql);
    // The source receives H2's UPPER and DATEADD('day', ...) and no escape braces.
    assertTrue(sent.contains("UPPER(name)") && sent.contains("DATEADD('day', 1, hired)") && !sent.contains("{"), sent);
    // Month 13 fails the date check before anything is sent. The position in the message counts
    // into the SQL text.
    SQLException e = assertThrows(SQLException.class, () -> rows(URL, "SELECT name FROM emp WHERE hired = {d '2020-13-01'}"));
    assertEquals("The value '2020-13-01' of the escape d is not valid, at position 38.", e.getMessage());
  }

  @Test
  void escapesInInAndScalarSubqueriesAreRewrittenForTheSource() throws Exception
  {
    // The escape inside the IN subquery is rewritten too: LCASE(name) = 'bob' picks dept 1, whose
    // upper-cased name is SALES.
    assertEquals("SALES", rows(URL, "SELECT {fn UCASE(d.name)} FROM dept d WHERE d.id IN (SELECT dept FROM emp WHERE {fn LCASE(name)} = 'bob')"));
    // The correlated scalar COUNT finds bob only in dept 1, so the other departments get 0.
    assertEquals("Sales,1;Research,0;Empty,0",
        rows(URL, "SELECT d.name, (SELECT COUNT(*) FROM emp e WHERE e.dept = d.id AND {fn UCASE(e.name)} = 'BOB') FROM dept d ORDER BY d.id"));
    // bob's minimum salary is 200, and only cid earns more.
    assertEquals("cid", rows(URL, "SELECT name FROM emp WHERE salary > (SELECT MIN(salary) FROM emp WHERE {fn LCASE(name)} = 'bob')"));
    SQLException e = assertThrows(SQLException.class, () -> rows(URL, "SELECT name FROM emp WHERE dept IN (SELECT dept FROM emp WHERE {fn LCASE(name) = 'bob')"));
    // The escape missing its closing brace is reported at the character where } was expected.
    assertEquals("Expected } but found = at position 79.", e.getMessage());
  }

  @Test
  void escapedFunctionsAreLabelledAsTheirFunctions() throws Exception
  {
    StringBuilder text = new StringBuilder();
    String sql = "SELECT {fn UCASE(name)}, {fn UCASE({fn LCASE(name)})}, {fn ABS(salary)} FROM emp WHERE id < 3 ORDER BY id";
    // The second URL has an empty NumericFunctions list, yet both runs must give the same labels
    // and values.
    for (String url : new String[] { URL, URL + ";NumericFunctions=" })
      try (Connection c = DriverManager.getConnection(url); java.sql.Statement st = c.createStatement(); java.sql.ResultSet rs = st.executeQuery(sql))
      {
        for (int i = 1; i <= 3; i++)
          text.append(rs.getMetaData().getColumnLabel(i)).append(' ');
        while (rs.next())
          text.append(rs.getString(1)).append(',').append(rs.getString(3)).append(' ');
      }
    // Each escaped function is labelled by its escape name and arguments, with nesting joined by
    // "_", as in UCASE_LCASE_name.
    assertEquals("UCASE_name UCASE_LCASE_name ABS_salary ANN,100 BOB,200 UCASE_name UCASE_LCASE_name ABS_salary ANN,100 BOB,200 ", text.toString());
    // The unclosed argument list is reported where ) was expected.
    SQLException e = assertThrows(SQLException.class, () -> rows(URL, "SELECT {fn UCASE(name} FROM emp"));
    assertEquals("Expected ) but found } at position 21.", e.getMessage());
  }

  @Test
  void crossApplyRunsItsTableFunctionOnEachRow() throws Exception
  {
    // STRING_SPLIT runs once for each emp row on that row's tags, so ann gives two rows, bob one
    // and cid two.
    assertEquals("ann,a;ann,b;bob,c;cid,d;cid,e", rows(URL, "SELECT e.name, x.value FROM emp e CROSS APPLY STRING_SPLIT(e.tags, ',') x ORDER BY x.value"));
    // Unqualified value resolves to the split column; only cid's "e" sorts after "d".
    assertEquals("cid,e", rows(URL, "SELECT name, value FROM emp CROSS APPLY STRING_SPLIT(tags, ',') WHERE value > 'd'"));
    // A derived or pivoted table keeps its query when the CROSS APPLY is its own or a joined table's.
    assertEquals("ann,a;ann,b;bob,c", rows(URL, "SELECT q.name, x.value FROM (SELECT name, tags FROM emp WHERE id < 3) q JOIN emp e ON e.name = q.name"
        + " CROSS APPLY STRING_SPLIT(e.tags, ',') x ORDER BY x.value"));
    // A second in-memory database in Oracle mode is used for PIVOT; DELETE before INSERT keeps its
    // rows from piling up across runs.
    String oracle = "jdbc:h2:mem:rewriter_pivot;MODE=Oracle;DB_CLOSE_DELAY=-1";
    DialectTest.source(oracle, "CREATE TABLE IF NOT EXISTS sales (region VARCHAR(10), qtr VARCHAR(4), amount INT, tags VARCHAR(10))", "DELETE FROM sales",
        "INSERT INTO sales VALUES ('N', 'Q1', 10, 'a,b'), ('N', 'Q2', 20, 'c'), ('S', 'Q1', 5, 'd')");
    String url = "jdbc:peldador:URL=\"" + oracle + "\";User=sa", pivot = "SELECT p.region, p.q1, y.value FROM sales PIVOT (SUM(amount) FOR qtr IN ('Q1' AS q1, 'Q2' AS q2)) p";
    // PIVOT groups by the columns not pivoted, tags included, so each sales row gives its own
    // pivoted row and 'c' has no Q1 amount. The join on s.amount = p.q2 matches only the 20 row,
    // whose tags are "c".
    assertEquals("N,10,a;N,10,b;N,null,c;S,5,d|N,null,c", rows(url, pivot + " CROSS APPLY STRING_SPLIT(p.tags, ',') y ORDER BY y.value")
        + "|" + rows(url, pivot + " JOIN sales s ON s.amount = p.q2 CROSS APPLY STRING_SPLIT(s.tags, ',') y"));
  }

  @Test
  void havingOfAFunctionTheSourceLacksFiltersTheGroupedRows() throws Exception
  {
    // Only dept 2 has MAX(salary) = 250 > 220, and its MIN(-salary) is -250. With no numeric
    // functions at the source, ABS and the HAVING are applied by the driver to the grouped rows.
    String sql = "SELECT dept, MIN(-salary) lo, MAX(-salary) hi FROM emp GROUP BY dept HAVING ABS(MAX(salary)) > 220";
    assertEquals("2,-250,-250", rows(URL + ";NumericFunctions=", sql));
    String sent = received(URL + ";NumericFunctions=", sql);
    // The source still gets the MIN(-salary) rewritten to -MAX(salary) but no HAVING or ABS.
    assertTrue(sent.contains("-MAX(salary) AS lo") && !sent.contains("HAVING") && !sent.contains("ABS"), sent);
    // Without FROM there is no table to take the HAVING over.
    assertEquals("1", rows(URL + ";NumericFunctions=", "SELECT COUNT(*) c HAVING ABS(COUNT(*)) > 0"));
  }

  @Test
  void functionsOfGroupedRowsTheSourceLacksAreComputedOverTheGroups() throws Exception
  {
    // Dept 1 sums to 300 and dept 2 to 250, so ordering by s puts dept 2 first. s comes from ABS,
    // which the source lacks, so the source groups but does not sort.
    String sql = "SELECT dept, ABS(SUM(salary)) s, COUNT(*) n FROM emp GROUP BY dept ORDER BY s";
    assertEquals("2,250,1;1,300,2", rows(URL + ";NumericFunctions=", sql));
    String sent = received(URL + ";NumericFunctions=", sql);
    assertTrue(sent.contains("GROUP BY dept") && !sent.contains("ORDER BY") && !sent.contains("ABS"), sent);
    // The source sorts the grouped rows by the leading ORDER BY items that it gives by their names.
    sql = "SELECT dept, ABS(MIN(salary - 300)) s FROM emp GROUP BY dept ORDER BY dept DESC, s";
    assertEquals("2,50;1,200", rows(URL + ";NumericFunctions=", sql));
    sent = received(URL + ";NumericFunctions=", sql);
    assertTrue(sent.contains("GROUP BY dept ORDER BY dept DESC") && !sent.contains("ABS"), sent);
  }

  @Test
  void metadataQueriesAreNarrowedToTheirTable() throws Exception
  {
    // On LIMITED, which runs no joins, the TABLES-to-COLUMNS join becomes one COLUMNS query
    // filtered by the compared table and schema. DEPT's columns come back in ordinal order.
    String sql = "SELECT c.COLUMN_NAME FROM INFORMATION_SCHEMA.TABLES t JOIN (SELECT * FROM INFORMATION_SCHEMA.COLUMNS) c"
        + " ON c.TABLE_NAME = t.TABLE_NAME WHERE t.TABLE_NAME = 'DEPT' AND t.TABLE_SCHEMA = 'PUBLIC' ORDER BY c.ORDINAL_POSITION";
    assertEquals("ID;NAME", rows(LIMITED, sql));
    String sent = received(LIMITED, sql);
    assertTrue(sent.contains("FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'DEPT' AND TABLE_SCHEMA = 'PUBLIC'") && !sent.contains("JOIN"), sent);
    // A joined SELECT that is neither the compared table nor joined to its TABLE_NAME is left whole.
    assertEquals("EMP,DEPT;EMP,EMP|EMP,Research;EMP,Sales", rows(URL, "SELECT t.TABLE_NAME, r.TABLE_NAME FROM INFORMATION_SCHEMA.TABLES t JOIN (SELECT * FROM INFORMATION_SCHEMA.TABLES) r"
        + " ON r.TABLE_SCHEMA = t.TABLE_SCHEMA WHERE t.TABLE_NAME = 'EMP' AND t.TABLE_SCHEMA = 'PUBLIC' ORDER BY 2")
        + "|" + rows(URL, "SELECT t.TABLE_NAME, d.name FROM INFORMATION_SCHEMA.TABLES t JOIN (SELECT name FROM dept WHERE id < 3) d ON 1 = 1"
        + " WHERE t.TABLE_NAME = 'EMP' AND t.TABLE_SCHEMA = 'PUBLIC' ORDER BY 2"));
  }

  @Test
  void querySlicerReadsAWideSelectInSlicesJoinedOnTheKey() throws Exception
  {
    // NARROW allows at most three columns per select, so the six columns are read in slices. Each
    // slice carries the key ID to match its rows, and no JOIN is sent.
    String sql = "SELECT id, name, dept, salary, hired, tags FROM emp WHERE salary > 150 ORDER BY id";
    assertEquals("2,bob,1,200,2021-03-04,c;3,cid,2,250,2020-02-01,d,e", rows(NARROW, sql));
    String sent = received(NARROW, sql);
    assertTrue(sent.contains("SELECT emp.hired AS hired, emp.tags AS tags, emp.ID AS ID FROM emp WHERE salary > 150") && !sent.contains("JOIN"), sent);
    // OFFSET 1 skips ann and keeps bob and cid whole across slices.
    assertEquals("2,bob,1,200,2021-03-04,c;3,cid,2,250,2020-02-01,d,e", rows(NARROW, "SELECT id, name, dept, salary, hired, tags FROM emp ORDER BY id OFFSET 1 ROWS"));
    // The slices of a join, each with both tables' keys named ID, sorted by positions past the first slice's.
    assertEquals("3,cid,250,2,Research;1,ann,100,1,Sales;2,bob,200,1,Sales",
        rows(NARROW, "SELECT e.id, e.name, e.salary, d.id, d.name FROM emp e JOIN dept d ON e.dept = d.id ORDER BY 4 DESC, 1"));
    // The row an outer join adds has no key of emp: its slices are matched on that null key too.
    assertEquals("1,Sales,1,ann,100;1,Sales,2,bob,200;2,Research,3,cid,250;3,Empty,null,null,null",
        rows(NARROW, "SELECT d.id, d.name, e.id, e.name, e.salary FROM dept d LEFT JOIN emp e ON e.dept = d.id ORDER BY d.id, e.id"));
    assertEquals("3,cid,2,250,2020-02-01;2,bob,1,200,2021-03-04;1,ann,1,100,2020-02-01",
        rows(NARROW, "SELECT id, name, dept, salary, hired FROM emp e ORDER BY e.id DESC"));
    // An ORDER BY column that is not selected is read by a slice, but not handed out.
    assertEquals("3,cid,2,250,2020-02-01;2,bob,1,200,2021-03-04;1,ann,1,100,2020-02-01|3,cid,2,250,2020-02-01;2,bob,1,200,2021-03-04;1,ann,1,100,2020-02-01",
        rows(NARROW, "SELECT id, name, dept, salary, hired FROM emp ORDER BY tags DESC") + "|" + rows(NARROW, "SELECT id, name, dept, salary, hired FROM emp e ORDER BY e.tags DESC"));
    // An unknown column in a sliced select is still reported by name.
    SQLException e = assertThrows(SQLException.class, () -> rows(NARROW, "SELECT id, name, dept, salary, nosuch FROM emp"));
    assertEquals("Unknown column 'nosuch'.", e.getMessage());
  }

  @Test
  void theEngineRunsTheQueryAgainRewrittenForAPlanChange() throws Exception
  {
    // An IN (SELECT ...) that the engine evaluates runs first and becomes a list (SubqueryFilterInliner).
    assertEquals("ann,Sales;bob,Sales;cid,Research", rows(LIMITED, "SELECT e.name, d.name FROM emp e JOIN dept d ON e.dept = d.id"
        + " WHERE e.dept IN (SELECT id FROM dept WHERE name = 'Research') OR d.name = 'Sales' ORDER BY e.name"));
    // WHERE keeps no row that the LEFT JOIN adds: it runs as an inner join, its filter read by the source (JoinTypeConverter).
    String sql = "SELECT d.name, e.name FROM dept d LEFT JOIN emp e ON e.dept = d.id WHERE e.salary > 150 ORDER BY d.name";
    // e.salary > 150 rejects the null emp columns of the Empty row, so the LEFT JOIN acts as an
    // inner join and the filter reaches emp's own query.
    assertEquals("Research,cid;Sales,bob", rows(LIMITED, sql));
    assertTrue(received(LIMITED, sql).contains("FROM emp AS e WHERE e.salary > 150"));
  }

  @Test
  void columnResolverReportsUnknownColumnsOfDerivedTables() throws Exception
  {
    try (Connection c = DriverManager.getConnection(URL); java.sql.Statement st = c.createStatement())
    {
      // A derived table's column can be named through its alias.
      assertEquals("1;2;3", DriverTest.rows(st, "SELECT q.id FROM (SELECT id FROM emp) q ORDER BY id"));
      // q selects only id, so q.z is rejected as unknown.
      SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("SELECT q.z FROM (SELECT id FROM emp) q"));
      assertEquals("Unknown column 'z'.", e.getMessage());
    }
  }

  @Test
  void expressionUtilsAppendsJoinsAtTheEndOfTheChain() throws Exception
  {
    ScopeContext select = select("SELECT * FROM a JOIN b ON a.k = b.k");
    TableReference a = select.getTable();
    TableReference c = TableReference.builder("c").build();
    // appendJoin places c after the last join, b, and with no condition it is formatted as CROSS
    // JOIN.
    select.setTable(ExpressionUtils.appendJoin(a, c, JoinType.INNER, false, false, null));
    assertEquals("SELECT * FROM a INNER JOIN b ON a.k = b.k CROSS JOIN c", sql(select));
    // a's own chain still ends at b, so appendJoin does not modify the chain it was given.
    assertEquals(null, a.getJoin().getTable().getJoin());
    Expression x = new ColumnExpression("x");
    // With a null left side, combineAnd returns the other expression itself rather than a new AND.
    assertSame(x, ExpressionUtils.combineAnd(null, x));
  }

  @Test
  void dateFunctionModifierMapsEscapesAndDateComparisons() throws Exception
  {
    ScopeContext select = select("SELECT a FROM t WHERE d = DATE('2020-05')");
    ItemList<ColumnReferenceItem> columns = new ItemList<ColumnReferenceItem>();
    columns.add(new FunctionColumn("fn UCASE", "u", args(new ColumnExpression("a"))));
    // TIMESTAMPADD is given only the interval keyword and d here, so the expected DATEADD has two
    // arguments.
    columns.add(new FunctionColumn("fn TIMESTAMPADD", "e", args(new Keyword("SQL_TSI_DAY"), new ColumnExpression("d"))));
    select.setColumns(columns);
    DateFunctionModifier modifier = new DateFunctionModifier();
    // A stub with no columns serves, since this rewrite needs the connection set but not its
    // metadata.
    modifier.setConnection(connection());
    modifier.rewriteRequest(new StatementWrapper(select));
    // DATE('2020-05') covers a whole month, so equality becomes a half-open range from its first
    // day to the next month's first day.
    assertEquals("SELECT UPPER(a) AS u, DATEADD('day', d) AS e FROM t WHERE d >= DATE '2020-05-01' AND d < DATE '2020-06-01'", sql(select));
    // The bounds are dates, which a DATE column takes as a TIMESTAMP column does.
    assertEquals("ann;cid|bob|bob", rows(URL, "SELECT name FROM emp WHERE hired = DATE('2020-02') ORDER BY id") + "|"
        + rows(URL, "SELECT name FROM emp WHERE hired > DATE('2020') ORDER BY id") + "|" + rows(URL, "SELECT name FROM emp WHERE DATE('2020-02') < hired ORDER BY id"));
  }

  @Test
  void metaQueryRewriterExpandsWildcardsFromTheConnectionAndFromAResult() throws Exception
  {
    DriverConnectionBase connection = connection(new ColumnDescriptor("x", java.sql.Types.INTEGER), new ColumnDescriptor("y", java.sql.Types.INTEGER));
    // Every table of the stub has x and y, so t.* expands to t.x, t.y, while WHERE is left as it
    // was.
    StatementWrapper rewritten = MetaQueryRewriter.rewrite(StatementWrapper.parse("SELECT * FROM t WHERE x > 1"), connection);
    assertEquals("SELECT t.x, t.y FROM t WHERE x > 1", sql(rewritten.getStatement()));
    // From the tables' column lookups: a wildcard of a table without one is dropped.
    java.util.Hashtable<String, ColumnLookup> lookups = new java.util.Hashtable<String, ColumnLookup>();
    // Lookups are keyed by normalized name. u has no entry, so u.* is removed rather than
    // expanded.
    lookups.put(StringUtil.normalizeName("t"), new ColumnLookup(connection.getColumns(null, null, "t")));
    assertEquals("SELECT t.x, t.y FROM t, u", sql(MetaQueryRewriter.rewriteColumns(StatementWrapper.parse("SELECT t.*, u.* FROM t, u"), lookups, null).getStatement()));

    // This database has no DB_CLOSE_DELAY, so it is gone once the connection closes and CREATE
    // TABLE a can run again.
    try (java.sql.Connection h2 = new org.h2.Driver().connect("jdbc:h2:mem:rewriter", new java.util.Properties());
        java.sql.Statement st = h2.createStatement()) {
      st.execute("CREATE TABLE a(x INT, y INT)");
      ExecResult result = new JdbcResult(st, st.executeQuery("SELECT a.x, a.* FROM a"), -1);
      // The expansion takes its names from the result's columns, so a.* becomes the upper-case X
      // and Y that H2 reports, while the explicit a.x keeps its spelling.
      rewritten = MetaQueryRewriter.rewrite(StatementWrapper.parse("SELECT a.x, a.* FROM a"), result);
      assertEquals("SELECT a.x, a.X, a.Y FROM a", sql(rewritten.getStatement()));
    }
  }

  @Test
  void nestedSelectRewriterMovesFunctionInputsIntoAnInnerQuery() throws Exception
  {
    ScopeContext select = select("SELECT a, UPPER(name) FROM t");
    RewriteContext context = new RewriteContext(null, select, new RewriteOptions());
    NestedSelectRewriter rule = new NestedSelectRewriter(context)
    {
      // Treats every function argument as a plain column input, so UPPER(name) gives the single
      // input name.
      @Override
      protected ItemList<ColumnReferenceItem> expandColumns(RewriteContext rc, TableReference table, FunctionColumn column)
      {
        ItemList<ColumnReferenceItem> inputs = new ItemList<ColumnReferenceItem>();
        for (Expression arg : column.getArguments())
          inputs.add((ColumnReferenceItem) arg);
        return inputs;
      }

      @Override
      protected boolean isRewritable(RewriteContext rc, FunctionColumn column)
      {
        return true;
      }

      @Override
      protected String[] getReservedNames()
      {
        return new String[0];
      }
    };
    // The rewrite moves function inputs into a derived table that selects a and name under a
    // generated alias, and applies UPPER to that alias outside.
    RewrittenSelect outer = (RewrittenSelect) rule.rewrite(context, new RewriteState());
    String q = outer.getTable().getAlias();
    String c = outer.getOutputColumns().get(0).getAlias();
    // Only the fixed prefixes are checked, because the rest of each generated name can vary.
    assertTrue(q.startsWith("NESTED_QUERY_mq1234567890") && c.startsWith("HPC0123456789"));
    assertEquals("SELECT UPPER(" + q + "." + c + ") FROM (SELECT a, name AS " + c + " FROM t) AS " + q, sql(outer));
  }
}
