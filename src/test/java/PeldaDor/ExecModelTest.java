package PeldaDor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * ExecModel over an H2 source that runs single-table SELECTs only: the engine pushes those down
 * and finishes joins, set operations, DISTINCT and LIMIT itself.
 */
class ExecModelTest {

    /** A source that can run a select over one table, without DISTINCT or LIMIT. */
    static class SingleTableSource implements Session, QueryEvaluator {
        final Connection db;
        final List<String> received = new ArrayList<String>();
        final List<PlanException> failures = new ArrayList<PlanException>();

        SingleTableSource(Connection db) {
            this.db = db;
        }

        public EvaluationResult evaluateContext(StatementContext context) {
            SelectStatement s = context.getQuery().getSelect();
            boolean simple = s != null && !(s instanceof SetOperationStatement) && !s.isDistinct() && s.getLimit() == null
                    && (s.getTable() == null || s.getTable().getJoin() == null);
            return new EvaluationResult(simple ? EvaluationState.Complete : EvaluationState.Partial);
        }

        public PreparedStatementHandle prepare(StatementContext context) {
            return null;
        }

        public ExecResult execute(PreparedStatementHandle stmt, BindParams params, int flags) throws Exception {
            if (!failures.isEmpty())
                throw failures.remove(0);
            String sql = stmt.getContext().getQuery().getSql();
            received.add(sql);
            if (stmt.getContext().getQuery().getUpdate() != null)
                return new UpdateCountReader(db.createStatement().executeUpdate(sql));
            ResultSet rs = db.createStatement().executeQuery(sql);
            ResultSetMetaData md = rs.getMetaData();
            ColumnMeta2[] columns = new ColumnMeta2[md.getColumnCount()];
            for (int i = 0; i < columns.length; i++)
                columns[i] = new ColumnMeta2(md.getColumnLabel(i + 1), md.getColumnType(i + 1));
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

        ColumnMeta2[] columns = { new ColumnMeta2("ID", java.sql.Types.INTEGER) };

        public ColumnMeta2[] getColumns(String catalog, String schema, String table, String column) {
            received.add("columns of " + table);
            return columns;
        }
    }

    SingleTableSource source;
    ExecModel model;

    @BeforeEach
    void setUp() throws Exception {
        Connection db = new org.h2.Driver().connect("jdbc:h2:mem:", new java.util.Properties());
        java.sql.Statement st = db.createStatement();
        st.execute("CREATE TABLE T1(ID INT, NAME VARCHAR(10))");
        st.execute("INSERT INTO T1 VALUES (1, 'a'), (2, 'b'), (3, 'b'), (3, 'b')");
        st.execute("CREATE TABLE T2(ID INT, V VARCHAR(10))");
        st.execute("INSERT INTO T2 VALUES (2, 'x'), (3, 'y'), (4, 'z')");
        source = new SingleTableSource(db);
        ConnectionContext2 conn = new ConnectionContext2("PageSizeValueSource=Other") {
            public StatementFactory createResultSetMetadata() {
                return null;
            }

            public Session createStatementHandler() {
                return model;
            }
        };
        conn.setDataSource(source);
        model = new ExecModel(conn, source);
    }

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

    boolean sourceGot(String word) {
        for (String sql : source.received)
            if (sql.toUpperCase().contains(word))
                return true;
        return false;
    }

    @Test
    void setOperationsRunInTheEngineOverPushedDownSelects() throws Exception {
        assertEquals(List.of("1", "2", "3", "4"), run("SELECT ID FROM T1 UNION SELECT ID FROM T2"));
        assertEquals(7, run("SELECT ID FROM T1 UNION ALL SELECT ID FROM T2").size());
        assertEquals(List.of("1"), run("SELECT ID FROM T1 EXCEPT SELECT ID FROM T2"));
        assertEquals(List.of("2", "3"), run("SELECT ID FROM T1 INTERSECT SELECT ID FROM T2"));
        assertEquals(List.of("3", "2"), run("SELECT ID FROM T1 UNION SELECT ID FROM T2 ORDER BY 1 DESC LIMIT 2 OFFSET 1"));
        assertFalse(sourceGot("UNION") || sourceGot("EXCEPT") || sourceGot("INTERSECT"));
    }

    @Test
    void distinctAndLimitAreAppliedByTheEngine() throws Exception {
        assertEquals(List.of("a", "b"), run("SELECT DISTINCT NAME FROM T1"));
        assertEquals(List.of("1", "2"), run("SELECT ID FROM T1 LIMIT 2"));
        assertEquals(List.of("3", "2"), run("SELECT ID FROM T1 ORDER BY ID DESC LIMIT 2 OFFSET 1"));
        assertFalse(sourceGot("DISTINCT") || sourceGot("LIMIT"));
    }

    @Test
    void joinsRunInTheEngineOnTheOnCondition() throws Exception {
        assertEquals(List.of("2,x", "3,y", "3,y"), run("SELECT A.ID, B.V FROM T1 A JOIN T2 B ON A.ID = B.ID"));
        assertEquals(List.of("3,y", "3,y", "2,x", "1,null"), run("SELECT A.ID, B.V FROM T1 A LEFT JOIN T2 B ON A.ID = B.ID ORDER BY B.V DESC"));
        assertEquals(List.of("3,y", "3,y"), run("SELECT A.ID, B.V FROM T1 A JOIN T2 B ON A.ID = B.ID WHERE B.V = ?",
                new BindParam("?", java.sql.Types.VARCHAR, "y")));
        assertFalse(sourceGot("JOIN"));
    }

    @Test
    void planExceptionIsRetriedOnceWithTheRewrittenQuery() throws Exception {
        source.failures.add(new PlanException(PlanException.Reason.JOIN_INVERSION, new JoinInversion("B")));
        assertEquals(List.of("2,x", "3,y", "3,y"), run("SELECT A.ID, B.V FROM T1 A JOIN T2 B ON A.ID = B.ID"));
        assertTrue(source.received.get(0).contains("T2"));
        source.failures.add(new PlanException(PlanException.Reason.MERGE_JOIN_IMPOSSIBLE, null));
        source.failures.add(new PlanException(PlanException.Reason.MERGE_JOIN_IMPOSSIBLE, null));
        Exception e = assertThrows(Exception.class, () -> run("SELECT ID FROM T1"));
        assertTrue(e.getMessage().contains("Internal query modification error"));
    }

    @Test
    void updateWithSubqueryInSetRunsTheSubqueryFirst() throws Exception {
        PreparedStatementHandle stmt = new EngineStatement(model.getConnection(),
                new StatementContext(StatementWrapper.parse("UPDATE T1 SET NAME = (SELECT V FROM T2 WHERE ID = 4) WHERE ID = 1"), 0));
        assertEquals(1, model.execute(stmt, new BindParams(), 0).getUpdateCount());
        assertEquals(List.of("z"), run("SELECT NAME FROM T1 WHERE ID = 1"));
        assertTrue(sourceGot("SET NAME = 'Z'") && !sourceGot("SET NAME = (SELECT"));
    }

    @Test
    void catalogCallsGoToTheSourceExceptForTheVirtualTable() throws Exception {
        assertEquals("DUMMY", model.getTables(null, null, "DUMMY", null)[0].getName());
        assertEquals(1, model.getColumns(null, null, "DUMMY", null).length);
        assertTrue(source.received.isEmpty());
        assertEquals("ID", model.getColumns(null, null, "T1", null)[0].getName());
        assertEquals(List.of("columns of T1"), source.received);
    }

    static ColumnMeta2 column(String name, boolean key) {
        return new ColumnDef(0, null, null, "T1", null, name, name, java.sql.Types.INTEGER, "INT", 10, 0, 10, 1,
                false, false, true, false, key, true, false, true, null);
    }

    static String names(ItemList<ColumnReferenceItem> items) {
        StringBuilder sb = new StringBuilder();
        for (ColumnReferenceItem item : items)
            sb.append(sb.length() > 0 ? "," : "").append(item.getName());
        return sb.toString();
    }

    @Test
    void plannerProjectsKeyColumnsElseTheFirstColumnInPlaceOfStar() throws Exception {
        QualifiedName2 t1 = QualifiedName2.builder("T1").build();
        source.columns = new ColumnMeta2[] { column("A", false), column("B", true), column("C", true) };
        assertEquals("B,C", names(SelectPlanner.getImplicitColumns(model.getConnection(), t1)));
        source.columns = new ColumnMeta2[] { column("A", false), column("B", false) };
        assertEquals("A", names(SelectPlanner.getImplicitColumns(model.getConnection(), t1)));
        assertEquals("DUMMY", names(SelectPlanner.getImplicitColumns(model.getConnection(), QualifiedName2.builder("DUMMY").build())));
    }
}
