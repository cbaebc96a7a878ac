/*
 * Checks how the engine finishes queries that a source runs only in part. Some tests build
 * ExecModel directly over SingleTableSource, a fake source that treats only plain single-table
 * selects as complete, records the SQL it is given, and can be primed to fail. Others go through
 * the driver: LimitedSource wraps H2 connections whose metadata denies outer joins and unions, or
 * counts prepared statements left open. engine() opens the driver over an H2 source that leaves
 * ABS to the engine. sameAsH2 then compares each query's rows with what H2 itself returns and
 * gives back the SQL the source received, so tests can check what was pushed down and what the
 * engine computed.
 */
package PeldaDor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The engine over sources that run part of SQL: through the driver on an H2 source whose metadata
 * says it lacks joins and set operations, and ExecModel over a source that runs single-table
 * SELECTs only.
 */
class ExecModelTest {

    /** A source that can run a select over one table, without DISTINCT or LIMIT. */
    static class SingleTableSource implements Session, QueryEvaluator {
        /**
         * The H2 connection on which each formatted statement is run again.
         */
        final Connection db;
        /**
         * In call order, each formatted statement that execute runs, plus a "columns of <table>"
         * entry for each getColumns call.
         */
        final List<String> received = new ArrayList<String>();
        /**
         * Queued failures. Each execute call removes and throws the first one before doing
         * anything else, so one entry fails exactly one call and is not recorded in received.
         */
        final List<PlanException> failures = new ArrayList<PlanException>();

        SingleTableSource(Connection db) {
            this.db = db;
        }

        /**
         * Complete only for a plain select: not a set operation, no DISTINCT, no LIMIT, and either
         * no table or a table without a join. Anything else, including a statement with no select
         * such as an UPDATE, is Partial, which leaves the rest to the engine.
         */
        public EvaluationResult evaluateContext(StatementContext context) {
            SelectStatement s = context.getQuery().getSelect();
            boolean simple = s != null && !(s instanceof SetOperationStatement) && !s.isDistinct() && s.getLimit() == null
                    && (s.getTable() == null || s.getTable().getJoin() == null);
            return new EvaluationResult(simple ? EvaluationState.Complete : EvaluationState.Partial);
        }

        public PreparedStatementHandle prepare(StatementContext context) {
            return null;
        }

        /**
         * Turns the statement back into SQL with the formatter and runs it on H2. An update
         * returns its count; a query is read fully into memory as rows with one column descriptor
         * per column.
         */
        public ExecResult execute(PreparedStatementHandle stmt, BindParams params, int flags) throws Exception {
            if (!failures.isEmpty())
                throw failures.remove(0);
            // received stores the formatter's output, so checks like sourceGot see the SQL exactly
            // as the engine rewrote it.
            String sql = ExpressionFormatter.getInstance().formatStatement(stmt.getContext().getQuery().getStatement());
            received.add(sql);
            if (stmt.getContext().getQuery().getUpdate() != null)
                return new UpdateCountReader(db.createStatement().executeUpdate(sql));
            ResultSet rs = db.createStatement().executeQuery(sql);
            ResultSetMetaData md = rs.getMetaData();
            ColumnDescriptor[] columns = new ColumnDescriptor[md.getColumnCount()];
            for (int i = 0; i < columns.length; i++)
                columns[i] = new ColumnDescriptor(md.getColumnLabel(i + 1), md.getColumnType(i + 1));
            List<Object[]> rows = new ArrayList<Object[]>();
            while (rs.next()) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < row.length; i++)
                    row[i] = rs.getObject(i + 1);
                rows.add(row);
            }
            return new SharedReader(columns, rows);
        }

        public Session getDataModel() {
            return null;
        }

        /**
         * When set, getColumns returns this list instead of asking H2; the planner test sets it to
         * choose which columns are keys.
         */
        ColumnDescriptor[] columns;

        public ColumnDescriptor[] getColumns(String catalog, String schema, String table, String column) throws Exception {
            // The call is recorded before answering, even when the preset list is returned.
            received.add("columns of " + table);
            if (columns != null)
                return columns;
            List<ColumnDescriptor> found = new ArrayList<ColumnDescriptor>();
            // The table name is passed to H2 as a pattern with no catalog or schema filter.
            try (ResultSet rs = db.getMetaData().getColumns(null, null, table, null)) {
                while (rs.next())
                    found.add(new ColumnDescriptor(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE")));
            }
            return found.toArray(new ColumnDescriptor[0]);
        }
    }

    SingleTableSource source;
    ExecModel model;

    @BeforeEach
    void setUp() throws Exception {
        // The unnamed in-memory database belongs to this one connection, so every test starts with
        // fresh T1 and T2.
        Connection db = new org.h2.Driver().connect("jdbc:h2:mem:", new java.util.Properties());
        java.sql.Statement st = db.createStatement();
        st.execute("CREATE TABLE T1(ID INT, NAME VARCHAR(10))");
        // Id 3 appears twice in T1, so a join with T2 on ID yields the row for 3 twice.
        st.execute("INSERT INTO T1 VALUES (1, 'a'), (2, 'b'), (3, 'b'), (3, 'b')");
        st.execute("CREATE TABLE T2(ID INT, V VARCHAR(10))");
        st.execute("INSERT INTO T2 VALUES (2, 'x'), (3, 'y'), (4, 'z')");
        source = new SingleTableSource(db);
        // createStatementHandler returns the model field as it stands when called; the field is
        // assigned only after this connection is built.
        DriverConnectionBase conn = new DriverConnectionBase("PageSizeValueSource=Other") {
            public StatementFactory createStatementFactory() {
                return null;
            }

            public Session createStatementHandler() {
                return model;
            }
        };
        // The same source object serves as the connection's data source and as the model's source.
        conn.setDataSource(source);
        model = new ExecModel(conn, source);
    }

    /**
     * Parses the SQL, binds the parameters in the order given, executes through the model and
     * renders each row as comma-separated values. Unlike JDBC, the result's columns are numbered
     * from 0 here.
     */
    List<String> run(String sql, BindParam... params) throws Exception {
        PreparedStatementHandle stmt = new EngineStatement(model.getConnection(), new StatementContext(StatementWrapper.parse(sql), 0));
        BindParams values = new BindParams();
        for (BindParam p : params)
            values.add(p);
        ExecResult r = model.execute(stmt, values, 0);
        List<String> rows = new ArrayList<String>();
        while (r.next()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < r.getColumnCount(); i++)
                row.append(i > 0 ? "," : "").append(r.getObject(i));
            rows.add(row.toString());
        }
        return rows;
    }

    /**
     * Only the sent SQL is upper-cased, so the word to find must be written in upper case; e.g.
     * "SET NAME = 'Z'" matches SQL that sets the name to a lower-case z.
     */
    boolean sourceGot(String word) {
        for (String sql : source.received)
            if (sql.toUpperCase().contains(word))
                return true;
        return false;
    }

    /**
     * A source whose metadata says it runs no joins and no set operations, and at most 3 columns in a select: H2 behind a wrapper
     * (jdbc:limited:); jdbc:narrow: says only the 3 columns; jdbc:counted: says nothing and counts the statements left open.
     */
    static class LimitedSource implements java.sql.Driver {
        static {
            // Runs when the class is initialized; tests construct one instance to trigger it, and
            // the driver is registered only once.
            try {
                DriverManager.registerDriver(new LimitedSource());
            } catch (SQLException e) {
                throw new ExceptionInInitializerError(e);
            }
        }

        /**
         * Returns null for other URLs, as a JDBC driver must, so DriverManager can try the other
         * drivers.
         */
        public Connection connect(String url, Properties info) throws SQLException {
            if (!acceptsURL(url))
                return null;
            boolean narrow = url.startsWith("jdbc:narrow:"), counted = url.startsWith("jdbc:counted:");
            // The prefix is swapped for jdbc:h2:, so jdbc:limited:mem:x opens the H2 database
            // mem:x.
            Connection db = DriverManager.getConnection(url.replaceFirst("jdbc:(limited|narrow|counted):", "jdbc:h2:"), info);
            DatabaseMetaData md = db.getMetaData();
            // Unless narrow, the outer-join and union support methods answer false. Every variant
            // reports at most 3 columns in a select; every other call goes to H2's own metadata.
            Object limited = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { DatabaseMetaData.class },
                    (p, m, a) -> !narrow && m.getName().matches("supports(Full)?OuterJoins|supportsUnion(All)?") ? (Object) false
                            : m.getName().equals("getMaxColumnsInSelect") ? (Object) 3 : call(m, md, a));
            // The counted variant gets H2's real metadata and wraps each prepared statement to
            // count it. The other variants get the altered metadata; all remaining calls go to H2.
            return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class },
                    (p, m, a) -> m.getName().equals("getMetaData") && !counted ? limited
                            : counted && m.getName().equals("prepareStatement") ? counted((java.sql.PreparedStatement) call(m, db, a)) : call(m, db, a));
        }

        /**
         * Prepared statements made through counted connections and not yet closed, shared by all
         * such connections.
         */
        static int open;

        /**
         * The count rises when a statement is made. It falls only on a close of a statement still
         * open, so closing twice counts once.
         */
        static java.sql.PreparedStatement counted(java.sql.PreparedStatement ps) {
            open++;
            return (java.sql.PreparedStatement) Proxy.newProxyInstance(LimitedSource.class.getClassLoader(), new Class<?>[] { java.sql.PreparedStatement.class },
                    (p, m, a) -> {
                        if (m.getName().equals("close") && !ps.isClosed())
                            open--;
                        return call(m, ps, a);
                    });
        }

        /**
         * Reflection wraps the target's exception; rethrowing the cause lets callers see the
         * original SQLException.
         */
        static Object call(Method m, Object target, Object[] args) throws Throwable {
            try {
                return m.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }

        public boolean acceptsURL(String url) {
            return url.startsWith("jdbc:limited:") || url.startsWith("jdbc:narrow:") || url.startsWith("jdbc:counted:");
        }

        public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
            return new DriverPropertyInfo[0];
        }

        public int getMajorVersion() {
            return 1;
        }

        public int getMinorVersion() {
            return 0;
        }

        public boolean jdbcCompliant() {
            return false;
        }

        public Logger getParentLogger() {
            return null;
        }
    }

    @Test
    void joinsSetOperationsAndDistinctLimitAreFinishedByTheEngine() throws Exception {
        // Constructing an instance forces class initialization, which registers the driver.
        new LimitedSource();
        // The driver's jdbc:limited:mem:execmodel names the same kept H2 database as the direct
        // connection.
        try (Connection h2 = DriverManager.getConnection("jdbc:h2:mem:execmodel;DB_CLOSE_DELAY=-1"); Statement src = h2.createStatement();
             Connection c = DriverManager.getConnection("jdbc:peldador:URL=\"jdbc:limited:mem:execmodel\""); Statement st = c.createStatement()) {
            src.execute("CREATE TABLE dept (id INT PRIMARY KEY, name VARCHAR(20))");
            src.execute("INSERT INTO dept VALUES (1, 'Sales'), (2, 'Research'), (3, 'Ops')");
            src.execute("CREATE TABLE emp (id INT PRIMARY KEY, name VARCHAR(20), dept INT)");
            src.execute("INSERT INTO emp VALUES (1, 'Ann', 1), (2, 'Bob', 2), (3, 'Cid', 1)");
            src.execute("SET QUERY_STATISTICS TRUE");
            // Department 1 has employees with ids 1 and 3. The join is done in the engine from
            // separate single-table selects.
            assertEquals("Ann,Sales;Cid,Sales", DriverTest.rows(st, "SELECT e.name, d.name FROM emp e JOIN dept d ON e.dept = d.id WHERE d.id = 1 ORDER BY 1"));
            // Department 3 has no employee, so the LEFT JOIN gives it a null name; department 2
            // matches id 2.
            assertEquals("Ops,null;Research,Bob", DriverTest.rows(st, "SELECT d.name, e.name FROM dept d LEFT JOIN emp e ON e.dept = d.id WHERE d.id > 1 ORDER BY 1"));
            assertEquals("Bob,Research", DriverTest.rows(st, "SELECT e.name, d.name FROM emp e, dept d WHERE e.dept = d.id AND e.id = 2"));
            // Emp ids above 1 are 2 and 3, and department 3 + 5 gives 8. The engine forms the
            // union and sorts it.
            try (java.sql.PreparedStatement ps = c.prepareStatement("SELECT id FROM emp WHERE id > ? UNION SELECT id + 5 FROM dept WHERE id = ? ORDER BY 1")) {
                ps.setInt(1, 1);
                ps.setInt(2, 3);
                ResultSet rs = ps.executeQuery();
                StringBuilder ids = new StringBuilder();
                while (rs.next())
                    ids.append(rs.getInt(1)).append(' ');
                assertEquals("2 3 8 ", ids.toString());
            }
            // Employees belong to Sales and Research only. Ascending, LIMIT 1 gives Research; the
            // descending query gives Sales.
            assertEquals("Research", DriverTest.rows(st, "SELECT DISTINCT d.name FROM emp e JOIN dept d ON e.dept = d.id ORDER BY d.name LIMIT 1"));
            assertEquals("Sales", DriverTest.rows(st, "SELECT DISTINCT d.name FROM emp e JOIN dept d ON e.dept = d.id ORDER BY d.name DESC LIMIT 1 OFFSET 0"));
            String sent = DriverTest.received(src);
            // The dept query keeps its WHERE and also fetches d.id, which the engine needs for the
            // join though it is not selected.
            assertTrue(sent.contains("SELECT d.name, d.id FROM dept AS d WHERE d.id = 1"), sent);
            // Source SQL held no join, union, DISTINCT, FETCH or comma join; the engine did all of
            // these.
            for (String word : new String[] { "JOIN", "UNION", "DISTINCT", "FETCH", "dept AS d, emp" })
                assertFalse(sent.contains(word), sent);
            // An unknown column in a join condition is reported with its qualifier.
            SQLException unknown = assertThrows(SQLException.class, () -> st.executeQuery("SELECT e.name FROM emp e JOIN dept d ON e.nosuch = d.id"));
            assertEquals("Column or function 'e.nosuch' is not recognized", unknown.getMessage());
        }
    }

    /**
     * A separate kept database for the tests that leave ABS to the engine.
     */
    static final String ENGINE = "jdbc:h2:mem:execmodelengine;DB_CLOSE_DELAY=-1";

    /** The driver over an H2 source that leaves ABS to the engine (NumericFunctions empty). */
    static Connection engine() throws Exception {
        // CREATE TABLE IF NOT EXISTS and MERGE restore the same rows on every call, undoing
        // earlier updates. The row with id 5 has NULL dept and n, so null handling is covered. The
        // caller closes the returned connection.
        try (Connection h2 = DriverManager.getConnection(ENGINE); Statement src = h2.createStatement()) {
            src.execute("CREATE TABLE IF NOT EXISTS dept (id INT PRIMARY KEY, name VARCHAR(20))");
            src.execute("MERGE INTO dept VALUES (1, 'Sales'), (2, 'Research'), (3, 'Ops')");
            src.execute("CREATE TABLE IF NOT EXISTS emp (id INT PRIMARY KEY, name VARCHAR(20), dept INT, n INT)");
            src.execute("MERGE INTO emp VALUES (1, 'Ann', 1, -5), (2, 'Bob', 2, 7), (3, 'Cid', 1, 3), (4, 'Dan', 2, -9), (5, 'Eve', NULL, NULL)");
        }
        return DriverManager.getConnection("jdbc:peldador:URL=\"" + ENGINE + "\";NumericFunctions=");
    }

    /** Each query gives through the driver the rows H2 gives it; the statements the source received are returned. */
    static String sameAsH2(Statement st, String... queries) throws Exception {
        // Expected rows are computed first on H2 directly, with DUMMY renamed to H2's DUAL.
        // Statistics are turned on only afterwards, so they record just the driver's statements,
        // and turned off once they are read.
        try (Connection h2 = DriverManager.getConnection(ENGINE); Statement src = h2.createStatement()) {
            List<String> expected = new ArrayList<String>();
            for (String q : queries)
                expected.add(DriverTest.rows(src, q.replace("DUMMY", "DUAL")));
            src.execute("SET QUERY_STATISTICS TRUE");
            for (int i = 0; i < queries.length; i++)
                assertEquals(expected.get(i), DriverTest.rows(st, queries[i]), queries[i]);
            String sent = DriverTest.received(src);
            src.execute("SET QUERY_STATISTICS FALSE");
            return sent;
        }
    }

    @Test
    void engineEvaluatesOperatorsAndSelectExpressions() throws Exception {
        try (Connection c = engine(); Statement st = c.createStatement()) {
            // An OR mixing ABS with LIKE cannot be split, so the whole condition, LIKE included,
            // stays in the engine.
            String sent = sameAsH2(st, "SELECT name FROM emp WHERE ABS(n) = 5 OR name LIKE 'C%'",
                    "SELECT name, ABS(n) + 1 AS a FROM emp WHERE NOT ABS(n) > 5 ORDER BY id",
                    "SELECT -ABS(n), ABS(n) * 2 - 1, ABS(n) / 2, ABS(n) % 4, name || '!' FROM emp WHERE ABS(n) <> 5 ORDER BY id",
                    "SELECT name FROM emp WHERE ABS(n) BETWEEN 4 AND 7 OR ABS(n) IN (3, 10) OR ABS(n) IS NULL OR name LIKE 'D!%' ESCAPE '!'",
                    "SELECT ABS(n) AS a FROM emp WHERE ABS(n) IS NOT NULL ORDER BY name DESC",
                    "SELECT 1+1, 'a' || 'b', -3 * 2 FROM DUMMY");
            assertFalse(sent.contains("ABS") || sent.contains("LIKE 'C%'"), sent);
        }
    }

    @Test
    void engineGroupsWhatTheSourceCannot() throws Exception {
        try (Connection c = engine(); Statement st = c.createStatement()) {
            // Once ABS sits in the grouping or the filter, grouping also moves to the engine and
            // GROUP BY is never sent.
            String sent = sameAsH2(st, "SELECT dept, SUM(ABS(n)) FROM emp GROUP BY dept ORDER BY dept",
                    "SELECT COUNT(*) FROM emp WHERE ABS(n) > 4",
                    "SELECT COUNT(*), COUNT(n), SUM(n), MIN(name), MAX(ABS(n)), AVG(ABS(n)) FROM emp WHERE ABS(n) > 1",
                    "SELECT dept, COUNT(*) AS c FROM emp WHERE ABS(n) > 1 GROUP BY dept HAVING COUNT(*) > 1 ORDER BY MAX(id) DESC",
                    "SELECT dept, SUM(ABS(n)) FROM emp GROUP BY dept HAVING NOT SUM(ABS(n)) - 1 < 10",
                    "SELECT d.name, AVG(ABS(e.n)) FROM emp e, dept d WHERE e.dept = d.id GROUP BY d.name HAVING SUM(ABS(e.n)) > 10");
            assertFalse(sent.contains("ABS") || sent.contains("GROUP"), sent);
            // A count and an integer of the same value are one row of a set operation.
            sameAsH2(st, "SELECT COUNT(*) FROM emp GROUP BY dept UNION SELECT ABS(id) FROM dept ORDER BY 1",
                    "SELECT COUNT(*) FROM emp GROUP BY dept INTERSECT SELECT ABS(id) FROM dept ORDER BY 1",
                    "SELECT COUNT(*) FROM emp GROUP BY dept EXCEPT SELECT ABS(id) FROM dept ORDER BY 1");
            // SUM over a VARCHAR column is refused by the engine with its own message.
            assertEquals("Invalid SUM expression.", assertThrows(SQLException.class, () -> st.executeQuery("SELECT SUM(name) FROM emp WHERE ABS(n) > 1")).getMessage());
            // An unknown column inside a HAVING aggregate is reported by name.
            assertEquals("Column or function 'nosuch' is not recognized", assertThrows(SQLException.class,
                    () -> st.executeQuery("SELECT dept FROM emp WHERE ABS(n) > 0 GROUP BY dept HAVING MAX(nosuch) > 1")).getMessage());
        }
    }

    @Test
    void engineAggregatesTakeTheirArgumentsTypes() throws Exception {
        try (Connection h2 = DriverManager.getConnection(ENGINE); Statement src = h2.createStatement()) {
            // Repeatable setup, as in engine(): the salaries 100.50 and 200.25 sum to 300.75.
            src.execute("CREATE TABLE IF NOT EXISTS pay (id INT PRIMARY KEY, salary DECIMAL(10,2), ts TIMESTAMP, t TIME)");
            src.execute("MERGE INTO pay VALUES (1, 100.50, TIMESTAMP '2020-01-01 10:00:00', TIME '08:00:00'), (2, 200.25, TIMESTAMP '2021-06-01 12:30:00', TIME '09:15:00')");
        }
        try (Connection c = engine(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT MAX(ts), MIN(t), SUM(salary), COUNT(*), ABS(1) FROM pay")) {
            ResultSetMetaData md = rs.getMetaData();
            // java.sql.Types codes: 93 TIMESTAMP and 92 TIME keep their argument types, 3 is
            // DECIMAL with scale 2, -5 BIGINT for COUNT, and 4 INTEGER for ABS(1).
            assertEquals("93,92,3/2,-5,4", md.getColumnType(1) + "," + md.getColumnType(2) + "," + md.getColumnType(3) + "/" + md.getScale(3)
                    + "," + md.getColumnType(4) + "," + md.getColumnType(5));
            assertTrue(rs.next() && rs.getObject(1) instanceof java.sql.Timestamp && "300.75".equals(rs.getString(3)));
        }
    }

    @Test
    void aDerivedTableIsReadWithTheTablesJoinedToIt() throws Exception {
        try (Connection c = engine(); Statement st = c.createStatement()) {
            // The derived table and its join reach the source together; only ABS is applied
            // afterwards.
            String sent = sameAsH2(st, "SELECT q.id, ABS(d.id - 3), d.name FROM (SELECT id, dept FROM emp WHERE n > 0) q JOIN dept d ON q.dept = d.id ORDER BY q.id",
                    "SELECT q.id, ABS(d.id - 3) a FROM (SELECT id, dept FROM emp) q LEFT JOIN dept d ON q.dept = d.id + 1 ORDER BY q.id");
            assertTrue(sent.contains("JOIN dept AS d") && !sent.contains("ABS"), sent);
            // An unknown column of the joined table is reported with its qualifier.
            assertEquals("Column or function 'd.nosuch' is not recognized", assertThrows(SQLException.class,
                    () -> st.executeQuery("SELECT q.id, ABS(d.nosuch) FROM (SELECT id, dept FROM emp) q JOIN dept d ON q.dept = d.id")).getMessage());
        }
    }

    @Test
    void aTableFunctionKeepsItsAliasWhenTheEngineComputes() throws Exception {
        try (Connection c = engine(); Statement st = c.createStatement()) {
            // The table function keeps its alias b in the SQL sent, so b.X still resolves when the
            // engine computes ABS.
            String sent = sameAsH2(st, "SELECT ABS(b.X) FROM SYSTEM_RANGE(1, 3) b",
                    "SELECT ABS(X), b.X FROM SYSTEM_RANGE(1, 3) AS b WHERE b.X > 1 ORDER BY b.X");
            assertTrue(sent.contains("FROM SYSTEM_RANGE(1, 3) AS b") && !sent.contains("ABS"), sent);
        }
    }

    @Test
    void limitAndOffsetFollowTheEnginesGroupingAndOrder() throws Exception {
        try (Connection c = engine(); Statement st = c.createStatement()) {
            // Minimums of n are -5 for dept 1 and -9 for dept 2, so ABS gives 5 and 9 and LIMIT 1
            // after DESC keeps dept 2. In the third query, the NULL dept group has a NULL minimum
            // and fails HAVING.
            sameAsH2(st, "SELECT dept, ABS(MIN(n)) s FROM emp WHERE dept IS NOT NULL GROUP BY dept ORDER BY s DESC LIMIT 1",
                    "SELECT dept, ABS(MIN(n)) s FROM emp GROUP BY dept ORDER BY dept OFFSET 1 ROWS",
                    "SELECT dept, SUM(n) FROM emp GROUP BY dept HAVING ABS(MIN(n)) > 1 ORDER BY dept OFFSET 1 ROWS");
        }
    }

    @Test
    void distinctAggregatesAtTheSourceAndInTheEngine() throws Exception {
        try (Connection c = engine(); Statement st = c.createStatement()) {
            // The first query runs whole at the source; the others need ABS, so the engine
            // computes the DISTINCT aggregates.
            String sent = sameAsH2(st, "SELECT COUNT(DISTINCT dept) FROM emp",
                    "SELECT COUNT(DISTINCT dept) AS c, SUM(DISTINCT dept), COUNT(dept) FROM emp WHERE ABS(n) > 0",
                    "SELECT dept, COUNT(DISTINCT ABS(n) / 5) FROM emp GROUP BY dept HAVING COUNT(DISTINCT dept) = 1 ORDER BY dept");
            assertTrue(sent.contains("SELECT COUNT(DISTINCT dept) FROM emp") && !sent.contains("ABS"), sent);
            // DISTINCT with no argument fails; 21 is the 0-based offset of the ')'.
            assertEquals("Syntax error near ')' at position 21.", assertThrows(SQLException.class, () -> st.executeQuery("SELECT COUNT(DISTINCT) FROM emp")).getMessage());
        }
    }

    @Test
    void scalarSubqueryItemsRunAtTheSource() throws Exception {
        try (Connection c = engine(); Statement st = c.createStatement()) {
            // With nothing left to the engine, the correlated scalar subquery reaches the source
            // unchanged.
            String sent = sameAsH2(st, "SELECT d.name, (SELECT COUNT(*) FROM emp e WHERE e.dept = d.id) AS n FROM dept d ORDER BY n, d.name");
            assertTrue(sent.contains("(SELECT COUNT(*) FROM emp AS e WHERE e.dept = d.id) AS n FROM dept AS d"), sent);
            // ABS moves the select list to the engine, which cannot run a subquery used as a
            // value, so the query is refused.
            assertEquals("The engine cannot evaluate the subquery (SELECT MAX(n) FROM emp); only the source runs a subquery used as a value.",
                    assertThrows(SQLException.class, () -> st.executeQuery("SELECT ABS(id), (SELECT MAX(n) FROM emp) FROM dept")).getMessage());
        }
    }

    @Test
    void planExceptionIsRetriedOnceWithTheRewrittenQuery() throws Exception {
        // One queued failure makes the first execute throw; the engine retries with the rewritten
        // query. T2 ids 2 and 3 match T1's 2, 3 and 3, giving three rows.
        source.failures.add(new PlanException(PlanException.Reason.JOIN_INVERSION, new JoinInversion("B")));
        assertEquals(List.of("2,x", "3,y", "3,y"), run("SELECT A.ID, B.V FROM T1 A JOIN T2 B ON A.ID = B.ID"));
        // The failing call never reached received, so the first recorded SELECT belongs to the
        // retry.
        assertTrue(source.received.stream().filter(r -> r.startsWith("SELECT")).findFirst().get().contains("T2"));
        // Two failures in a row: the retry is allowed once, so the second failure ends in an
        // error.
        source.failures.add(new PlanException(PlanException.Reason.MERGE_JOIN_IMPOSSIBLE, null));
        source.failures.add(new PlanException(PlanException.Reason.MERGE_JOIN_IMPOSSIBLE, null));
        Exception e = assertThrows(Exception.class, () -> run("SELECT ID FROM T1"));
        assertTrue(e.getMessage().contains("Internal query modification error"));
    }

    @Test
    void updateWithSubqueryInSetRunsTheSubqueryFirst() throws Exception {
        // The uncorrelated subquery runs first, and its value is sent in the UPDATE as a literal.
        PreparedStatementHandle stmt = new EngineStatement(model.getConnection(),
                new StatementContext(StatementWrapper.parse("UPDATE T1 SET NAME = (SELECT V FROM T2 WHERE ID = 4) WHERE ID = 1"), 0));
        assertEquals(1, model.execute(stmt, new BindParams(), 0).getUpdateCount());
        assertEquals(List.of("z"), run("SELECT NAME FROM T1 WHERE ID = 1"));
        assertTrue(sourceGot("SET NAME = 'Z'") && !sourceGot("SET NAME = (SELECT"));
    }

    @Test
    void updateWithCorrelatedSubqueryInSetRunsItForEachRow() throws Exception {
        try (Connection c = engine(); Statement st = c.createStatement();
             Connection h2 = DriverManager.getConnection(ENGINE); Statement src = h2.createStatement()) {
            src.execute("SET QUERY_STATISTICS TRUE");
            // ABS(n) > 4 matches n = -5, 7 and -9 (ids 1, 2, 4). Their names become their
            // department's, while ids 3 and 5 keep theirs.
            assertEquals(3, st.executeUpdate("UPDATE emp SET name = (SELECT d.name FROM dept d WHERE d.id = emp.dept) WHERE ABS(n) > 4"));
            String sent = DriverTest.received(src);
            src.execute("SET QUERY_STATISTICS FALSE");
            assertEquals("1,Sales;2,Research;3,Cid;4,Research;5,Eve", DriverTest.rows(st, "SELECT id, name FROM emp ORDER BY id"));
            // The correlated subquery reaches the source inside the UPDATE, while the ABS
            // condition stays with the engine.
            assertTrue(sent.contains("SET name = (SELECT d.name FROM dept AS d WHERE d.id = emp.dept) WHERE") && !sent.contains("ABS"), sent);
        }
    }

    @Test
    void updatesTheEngineSplitsCloseWhatTheySendToTheSource() throws Exception {
        // Registers the counting driver. engine() is called only to reset the tables and rows, and
        // its connection is closed at once.
        new LimitedSource();
        engine().close();
        try (Connection c = DriverManager.getConnection("jdbc:peldador:URL=\"" + ENGINE.replace("jdbc:h2:", "jdbc:counted:") + "\";NumericFunctions=");
             Statement st = c.createStatement()) {
            // Four employees have a department; the one with NULL dept matches none. Every
            // statement prepared along the way must be closed again.
            assertEquals(4, st.executeUpdate("UPDATE emp SET n = d.id FROM dept d WHERE d.id = emp.dept"));
            assertEquals(0, LimitedSource.open);
            // After the previous update n holds 1, 2, 1, 2 and NULL, so ABS(n) > 0 matches four
            // rows.
            assertEquals(4, st.executeUpdate("UPDATE emp SET name = (SELECT name FROM dept WHERE id = 3) WHERE ABS(n) > 0"));
            assertEquals(0, LimitedSource.open);
        }
    }

    @Test
    void catalogCallsGoToTheSourceExceptForTheVirtualTable() throws Exception {
        // The driver answers the table and column calls for DUMMY itself, with one column, so the
        // source records nothing.
        assertEquals("DUMMY", model.getTables(null, null, "DUMMY", null)[0].getName());
        assertEquals(1, model.getColumns(null, null, "DUMMY", null).length);
        assertTrue(source.received.isEmpty());
        // Columns of a real table come from the source, which records the one call.
        assertEquals("ID", model.getColumns(null, null, "T1", null)[0].getName());
        assertEquals(List.of("columns of T1"), source.received);
    }

    /**
     * Only the name and the key flag vary; every other argument is the same for each column built.
     */
    static ColumnDescriptor column(String name, boolean key) {
        return new ColumnDef(0, null, null, "T1", null, name, name, java.sql.Types.INTEGER, "INT", 10, 0, 10, 1,
                false, false, true, false, key, true, false, true, null);
    }

    /**
     * Joins the column names with commas.
     */
    static String names(ItemList<ColumnReferenceItem> items) {
        StringBuilder sb = new StringBuilder();
        for (ColumnReferenceItem item : items)
            sb.append(sb.length() > 0 ? "," : "").append(item.getName());
        return sb.toString();
    }

    @Test
    void plannerProjectsKeyColumnsElseTheFirstColumnInPlaceOfStar() throws Exception {
        // In place of the star, the planner picks the key columns when there are any: B and C.
        TableReference t1 = TableReference.builder("T1").build();
        source.columns = new ColumnDescriptor[] { column("A", false), column("B", true), column("C", true) };
        assertEquals("B,C", names(SelectPlanner.getImplicitColumns(model.getConnection(), t1)));
        // With no key column, it falls back to the first column, A.
        source.columns = new ColumnDescriptor[] { column("A", false), column("B", false) };
        assertEquals("A", names(SelectPlanner.getImplicitColumns(model.getConnection(), t1)));
        // DUMMY is answered without the source, with its single column named DUMMY.
        assertEquals("DUMMY", names(SelectPlanner.getImplicitColumns(model.getConnection(), TableReference.builder("DUMMY").build())));
    }
}
