/*
 * Tests the driver's system tables, metadata queries, and CACHE, CHECKCACHE and REPLICATE
 * statements. Some tests use hand-built objects; others run end to end through peldador
 * connections over in-memory H2 databases. The helpers build a DriverConnectionBase around a given
 * session or a JDBC-backed one, a proxy Session that answers from a map, simple WHERE trees and
 * bound text. Other helpers flatten RowMap lists, ExecResults and JDBC ResultSets into strings.
 * Tests that read log text install a DriverManager log writer, then clear it in finally so later
 * tests start without it.
 */
package PeldaDor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** System tables, metadata and cache pieces: sys_sqlinfo, sys_schema_files, INFORMATION_SCHEMA, destinations. */
class SystemTableTest {

    static DriverConnectionBase connection(String properties, Session session) {
        // With no session given, a JdbcSession is opened on this connection's URL property. Any
        // failure is rethrown as an unchecked IllegalStateException.
        return new DriverConnectionBase(properties) {
            public StatementFactory createStatementFactory() { return null; }
            public Session createStatementHandler() {
                try {
                    return session != null ? session : new JdbcSession(this, getProperty("URL"), null, null);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    /** A session whose methods give the answers (an Exception answer is thrown); the rest are unsupported. */
    static Session session(Class<? extends Session> kind, Map<String, Object> answers) {
        // Answers are looked up by method name only, so overloads share one answer. A key mapped
        // to null returns null, while a missing key throws UnsupportedOperationException. A
        // checked Exception answer that the called method does not declare reaches the caller
        // wrapped in UndeclaredThrowableException, as Proxy does.
        return (Session) Proxy.newProxyInstance(Session.class.getClassLoader(), new Class[] { kind }, (proxy, m, args) -> {
            Object answer = answers.get(m.getName());
            if (answer instanceof Exception || answer == null && !answers.containsKey(m.getName()))
                throw answer != null ? (Exception) answer : new UnsupportedOperationException(m.getName());
            return answer;
        });
    }

    static SelectStatement where(String column, ComparisonOperator op, Expression value) {
        // Builds a SELECT holding only a single-comparison WHERE, which is the filter shape that
        // listRows receives here.
        SelectStatement select = new SelectStatement();
        select.setWhere(new OperatorExpression(new ColumnExpression(column), op, value));
        return select;
    }

    static BoundValue text(String s) {
        return new BoundValue(new SqlValue(Types.VARCHAR, s));
    }

    static String rows(List<RowMap> rows, String... columns) {
        // Joins the named columns of every row with single spaces, with no row separator, so it
        // suits one-row results.
        StringBuilder sb = new StringBuilder();
        for (RowMap r : rows)
            for (String c : columns)
                sb.append(sb.length() > 0 ? " " : "").append(r.getString(c));
        return sb.toString();
    }

    static String rowsOf(ExecResult rs) throws Exception {
        StringBuilder sb = new StringBuilder();
        // ExecResult columns are read from index 0, unlike JDBC's 1-based ResultSet. Each row ends
        // with " | ".
        while (rs.next())
            for (int i = 0; i < rs.getColumnCount(); i++)
                sb.append(i > 0 ? " " : "").append(rs.getObject(i)).append(i == rs.getColumnCount() - 1 ? " | " : "");
        return sb.toString();
    }

    static ColumnDescriptor[] columns(String... names) {
        // Every column is VARCHAR, since only the names matter for choosing a table's output
        // columns.
        ColumnDescriptor[] c = new ColumnDescriptor[names.length];
        for (int i = 0; i < names.length; i++)
            c[i] = new ColumnDescriptor(names[i], Types.VARCHAR);
        return c;
    }

    static ColumnDescriptor key(String name, String table) {
        // A key column must also name its table for the primary-key lookup to match it.
        ColumnDescriptor c = new ColumnDescriptor(name, Types.INTEGER);
        c.key = true;
        c.tableName = table;
        return c;
    }

    @Test
    void sqlInfoStopsWhenASessionCannotNameTheOneBelow() throws Exception {
        // A HashMap is used because the session and the connection refer to each other: the
        // session is created first, and its getContext answer is added afterwards. getDataModel
        // throws, so the session cannot name the one below it, and getContext leads back to this
        // same session. The five-second preemptive timeout fails the test if listRows keeps
        // walking instead of stopping, and the answer is expected to be "false".
        Map<String, Object> answers = new HashMap<>(Map.of("getDataModel", new Exception("closed")));
        ContextSession session = (ContextSession) session(ContextSession.class, answers);
        answers.put("getContext", connection("", session));
        assertEquals("false", rows(assertTimeoutPreemptively(Duration.ofSeconds(5), () -> new SysSqlInfo().listRows(session,
            where("NAME", ComparisonOperator.EQUAL, text("SUPPORTSENHANCEDSQL")), null)), "VALUE"));
    }

    /** Metadata of a catalog whose lookups fail unless a test overrides them. */
    static class TestMetadata implements CatalogEntry.Metadata {
        public ProcedureInfo[] getProcedures(String schema, String name) throws Exception { throw new Exception("no procedures"); }
        public ProcedureParameter[] getProcedureParameters(String c, String s, String p) throws Exception { throw new Exception("no parameters"); }
        public TableInfo[] getTables(String c, String s, String t) throws Exception { throw new Exception("no tables"); }
        /**
         * The message names the table, so a test's log shows which table's lookup failed.
         */
        public ColumnDescriptor[] getColumns(String c, String s, String t) throws Exception { throw new Exception(t + " has no columns"); }
    }

    @Test
    void parameterRowsDescribeEachProcedureParameter() throws Exception {
        // The "broken" catalog's procedure lookup throws. Its message is logged and the catalog is
        // skipped, so the rows still come from "shop" alone.
        SchemaContext schemas = new SchemaContext();
        schemas.entries.add(new CatalogEntry("shop", new TestMetadata() {
            public ProcedureInfo[] getProcedures(String schema, String name) {
                return new ProcedureInfo[] { new ProcedureInfo("shop", null, "addUser", null, null, null) };
            }
            public ProcedureParameter[] getProcedureParameters(String c, String s, String procedure) {
                // The seventh argument, 1 and 4 here, shows as PARAMETER_MODE IN and OUT. The
                // VARCHAR(10) parameter reports 30 as octet length and no scale. The DECIMAL(12,2)
                // one reports scale 2 and no octet length. DTD_IDENTIFIER is the lower-case type
                // with its size.
                return new ProcedureParameter[] { new ProcedureParameter(1, "name", null, null, procedure, null, 1, Types.VARCHAR, "VARCHAR", 10, 0, 1, true, null, null, null),
                    new ProcedureParameter(2, "id", null, null, procedure, null, 4, Types.DECIMAL, "DECIMAL", 12, 2, 1, true, null, null, null) };
            }
        }));
        schemas.entries.add(new CatalogEntry("broken", new TestMetadata()));
        List<String> log = new ArrayList<>();
        ParameterInfoTable table = new ParameterInfoTable(schemas,
            columns("SPECIFIC_SCHEMA", "PARAMETER_NAME", "PARAMETER_MODE", "CHARACTER_OCTET_LENGTH", "NUMERIC_SCALE", "DTD_IDENTIFIER"));
        table.logger = (level, category, message) -> log.add(message);
        assertEquals("shop name IN 30 null varchar(10) | shop id OUT null 2 decimal(12,2) | ", rowsOf(table.buildRows()));
        assertEquals(List.of("no procedures"), log);
    }

    @Test
    void primaryKeyRowsListTablesThatHaveAKey() throws Exception {
        SchemaContext schemas = new SchemaContext();
        // Only Orders has a key column. The lookup for Notes throws, and it is logged and skipped
        // instead of failing the query.
        schemas.entries.add(new CatalogEntry("shop", new TestMetadata() {
            public TableInfo[] getTables(String c, String s, String t) {
                return new TableInfo[] { new TableInfo(null, null, "Orders", "TABLE", null, null, false, null),
                    new TableInfo(null, null, "Notes", "TABLE", null, null, false, null) };
            }
            public ColumnDescriptor[] getColumns(String c, String s, String table) throws Exception {
                return table.equals("Orders") ? new ColumnDescriptor[] { new ColumnDescriptor("name", Types.VARCHAR), key("id", table) } : super.getColumns(c, s, table);
            }
        }));
        List<String> log = new ArrayList<>();
        PrimaryKeyMetadataQuery query = new PrimaryKeyMetadataQuery(schemas, columns("CONSTRAINT_NAME", "TABLE_SCHEMA", "TABLE_NAME"));
        query.logger = (level, category, message) -> log.add(message);
        assertEquals("PRIMARY shop Orders | ", rowsOf(query.buildRows()));
        assertEquals(List.of("Notes has no columns"), log);
        // The schema filter "other" matches nothing. Combined with the table name Notes, which has
        // no key, the filter also leaves no rows.
        query.schemaName = "other";
        assertEquals("", rowsOf(query.buildRows()));
        query.schemaName = "SHOP";
        query.tableName = "Notes";
        assertEquals("", rowsOf(query.buildRows()));
    }

    @Test
    void indexMetadataWrapsAFailedLookup() throws Exception {
        // The proxy session's getColumns fails, and IndexMetadataReader is expected to rethrow
        // that as a FunctionException with code METADATA.
        MetadataRecord failing = new MetadataRecord(Map.of("connection", connection("", session(Session.class, Map.of("getColumns", new Exception("gone"))))));
        assertEquals("METADATA", assertThrows(FunctionException.class, () -> new IndexMetadataReader().execute(failing)).getCode());
    }

    @Test
    void catalogSettersReachOnlyKnownTables() throws Exception {
        List<String> calls = new ArrayList<>();
        // Each setIndex call is recorded as grantor plus index. Names that getTable or getView do
        // not find are silently skipped, so only "admin3" appears.
        TableInfo orders = new TableInfo(null, null, "Orders", "TABLE", null, null, false, null) {
            public void setIndex(String grantor, int index) { calls.add(grantor + index); }
        };
        DatabaseCatalog catalog = new DatabaseCatalog() {
            public void addTable(TableInfo table) { }
            public String[] getTableNames() { return new String[] { "Orders" }; }
            public TableInfo getTable(String name) { return "Orders".equals(name) ? orders : null; }
            public String[] getViewNames() { return new String[0]; }
            public void addView(ViewInfo view) { }
            public ViewInfo getView(String name) { return null; }
        };
        catalog.setTableIndex("Orders", "admin", 3);
        catalog.setTableIndex("Missing", "admin", 4);
        catalog.setViewPrivileges("Missing", new PrivilegeMask());
        assertEquals(List.of("admin3"), calls);
    }

    static ExecResult run(Session session, PreparedQuery query) throws Exception {
        // Prepares the query's statement with a StatementContext, then executes it with the
        // query's own parameters.
        return session.execute(session.prepare(new StatementContext(query.getStatement(), 1)), query.getParameters(), 0);
    }

    @Test
    void metadataCacheStoresAndReadsTablesInASqlTable() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:meta1;DB_CLOSE_DELAY=-1")) {
            // The meta table's columns are the layout that DatabaseMetadataQueries reads and
            // writes. Each insert binds ten values, p0 to p9, and the Properties text
            // "IsInsertable=true" comes back through getProperty.
            c.createStatement().execute("CREATE TABLE meta(Index INT, CatalogName VARCHAR(512), SchemaName VARCHAR(512), Name VARCHAR(512),"
                + " Type VARCHAR(50), Properties VARCHAR(512), Remark VARCHAR(5000), IsHidden BOOLEAN, Description VARCHAR(5000),"
                + " ExtraInfo VARCHAR(10000), ObjectType VARCHAR(50), CreateTime TIMESTAMP, Version VARCHAR(50), Edition VARCHAR(50))");
            Session session = connection("URL=jdbc:h2:mem:meta1", null).getSession();
            DatabaseMetadataQueries queries = new DatabaseMetadataQueries(TableReference.builder("META").build());
            String[][] tables = { { "Orders", "TABLE", "IsInsertable=true" }, { "Recent", "VIEW", null }, { "Stock", "TABLE", null } };
            for (int i = 0; i < tables.length; i++) {
                BindParams params = new BindParams();
                Object[] values = { i, "shop", "dbo", tables[i][0], tables[i][1], tables[i][2], null, false, "Key=" + i, new java.sql.Timestamp(0) };
                for (int j = 0; j < values.length; j++)
                    params.add(new BindParam("p" + j, values[j]));
                run(session, new PreparedQuery(queries.getTableInsert(), params));
            }
            StringBuilder read = new StringBuilder();
            // The catalog and type filters return all three rows in insert order. getTableRows
            // then affects one row, after which a TABLE-only read finds one table.
            for (TableInfo t : queries.readTables(run(session, queries.getTables("shop", null, null, new String[] { "VIEW", "TABLE" }))))
                read.append(t.getName()).append(' ').append(t.getType()).append(' ').append(t.getProperty("IsInsertable")).append(", ");
            assertEquals("Orders TABLE true, Recent VIEW null, Stock TABLE null, ", read.toString());
            assertEquals(1, run(session, queries.getTableRows("shop", "dbo", "Orders", new String[] { "TABLE" })).getUpdateCount());
            assertEquals(1, queries.readTables(run(session, queries.getTables(null, null, null, new String[] { "TABLE" }))).length);
        }
    }

    static Object maxOf(String tracked, int type, String... values) throws Exception {
        // Rows hold the key "v" while the column is "V". Both "v" and "V" work as the tracked
        // name, so the match ignores case. The loop drains the result set so that MaxResultSet
        // sees every row before getMaxValue is read.
        List<RowMap> rows = new ArrayList<>();
        for (String v : values) {
            rows.add(RowMapFactory.create());
            rows.get(rows.size() - 1).put("v", v);
        }
        ColumnOptions options = new ColumnOptions();
        options.trackedColumn = tracked;
        MaxResultSet rs = new MaxResultSet(new ListResultSet(new ColumnDescriptor[] { new ColumnDescriptor("V", type) }, rows, null), options);
        while (rs.next())
            ;
        return rs.getMaxValue();
    }

    @Test
    void maxResultSetTracksTheLargestValueOfTheColumn() throws Exception {
        // Null is skipped, and the INTEGER column's text is compared as numbers, giving 12 rather
        // than "7".
        assertEquals(12, maxOf("v", Types.INTEGER, "5", null, "12", "7"));
        // hex strings replace only with the same length; numeric text compares as numbers; mixed never replace
        assertEquals("0x0B", maxOf("V", Types.VARCHAR, "0x0A", "0x0B", "0x0C0", "0x01"));
        // Numeric text compares by value, so "100" beats "20" and "9". Once a hex value leads, the
        // numeric "99" does not replace it. A column name that matches nothing gives null.
        assertEquals("100", maxOf("V", Types.VARCHAR, "9", "100", "20"));
        assertEquals("0x0A", maxOf("V", Types.VARCHAR, "0x0A", "99"));
        assertNull(maxOf("other", Types.INTEGER, "5"));
    }

    @Test
    void bulkWriterCopiesRowsByColumnNameAndPassesOnErrors() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:bulk1")) {
            // The source columns are in the order b, a while the target is a, b, so the copied
            // "1x2y3z" shows that columns match by name, not by position.
            c.createStatement().execute("CREATE TABLE src(b VARCHAR(10), a INT); INSERT INTO src VALUES ('x', 1), ('y', 2), ('z', 3); CREATE TABLE dst(a INT, b VARCHAR(10))");
            List<String> log = new ArrayList<>();
            SqlServerBulkWriter writer = new SqlServerBulkWriter();
            writer.initialize(new BulkWriteContext(c, (level, category, message) -> log.add(level + " " + message)), 30, 2);
            writer.setTableName(TableReference.builder("dst").build());
            writer.setColumns(new ColumnDescriptor[] { new ColumnDescriptor("a", Types.INTEGER), new ColumnDescriptor("b", Types.VARCHAR) });
            writer.writeToServer(c.createStatement().executeQuery("SELECT * FROM src"));
            ResultSet rs = c.createStatement().executeQuery("SELECT a || b FROM dst ORDER BY a");
            String copied = "";
            while (rs.next())
                copied += rs.getString(1);
            assertEquals("1x2y3z", copied);
            // Writing to a table that does not exist throws SQLException, and the last log line
            // records the failure at level 1.
            writer.setTableName(TableReference.builder("missing").build());
            assertThrows(SQLException.class, () -> writer.writeToServer(c.createStatement().executeQuery("SELECT * FROM src")));
            assertTrue(log.get(log.size() - 1).startsWith("1 Invoke WriteToServer is failed."), log.toString());
        }
    }

    @Test
    void destinationsRecreateAKafkaTableToAddAColumn() throws Exception {
        // URL acceptance depends on the jdbc:apachekafka prefix, and isCdsDriver on the driver
        // class name. Loading the driver class lets DriverManager find a driver for that URL.
        assertTrue(KafkaDriver.acceptsUrl("jdbc:apachekafka:mem:k1"));
        assertFalse(KafkaDriver.acceptsUrl("jdbc:h2:mem:k1"));
        assertTrue(CdsConnectionProperties.isCdsDriver("cdata.jdbc.cds.CDSDriver"));
        assertFalse(CdsConnectionProperties.isCdsDriver(""));
        Class.forName("cdata.jdbc.apachekafka.ApacheKafkaDriver");
        try (Connection c = DriverManager.getConnection("jdbc:apachekafka:mem:k1;DB_CLOSE_DELAY=-1")) {
            c.createStatement().execute("CREATE TABLE ORDERS(ID INT, \"Offset\" BIGINT, NOTE VARCHAR(20))");
        }
        KafkaDriver kafka = new KafkaDriver(connection("URL=jdbc:apachekafka:mem:k1", null));
        kafka.configure(false);
        // After configure, the capability list ends with ALTER, and transactions are off.
        assertEquals("ALTER", kafka.capabilities.statements[kafka.capabilities.statements.length - 1]);
        assertFalse(kafka.capabilities.supportsTransactions);
        // ADD COLUMN is rewritten as a full CREATE TABLE: the existing columns with the types the
        // source reports, plus the new one. The "Offset" column is left out of the rewritten
        // statement.
        assertEquals("CREATE TABLE ORDERS (ID INTEGER, NOTE CHARACTER VARYING(20), QTY INT)",
            kafka.rewriteStatement(StatementWrapper.parse("ALTER TABLE ORDERS ADD COLUMN QTY INT").getStatement()));
        ColumnOptions options = new ColumnOptions();
        options.flags = 1 | 4 | 8 | 16 | 32 | 64;
        // rewriteTable returns options keeping only flags 1 and 64. The caller's options object
        // keeps all its flags, so the rewrite works on a copy.
        assertEquals(1 | 64, kafka.rewriteTable(null, null, options).options.flags);
        assertEquals(1 | 4 | 8 | 16 | 32 | 64, options.flags);
        CdsConnectionProperties cds = new CdsConnectionProperties(connection("", null));
        cds.configure(false);
        assertTrue(cds.capabilities.customized);
    }

    /** The rows of a query: values separated by spaces, each row ended by " | ". */
    static String query(Connection c, String sql) throws SQLException {
        // A SQL NULL prints as "null", since getString returns null and append writes it that way.
        StringBuilder sb = new StringBuilder();
        try (ResultSet rs = c.createStatement().executeQuery(sql)) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next())
                for (int i = 1; i <= n; i++)
                    sb.append(rs.getString(i)).append(i == n ? " | " : " ");
        }
        return sb.toString();
    }

    /** The driver over the H2 source jdbc:h2:mem:source. */
    static Connection driver(String source, String properties) throws SQLException {
        // The name goes straight into the H2 URL, so a caller can add H2 options after it, as
        // "cy1o;MODE=Oracle" does. DB_CLOSE_DELAY=-1 keeps the database between connections.
        return DriverManager.getConnection("jdbc:peldador:URL=\"jdbc:h2:mem:" + source + ";DB_CLOSE_DELAY=-1\";" + properties);
    }

    @Test
    void systemTablesAreAnsweredByTheDriver(@TempDir Path dir) throws Exception {
        // An empty .rsb file in Location is enough for sys_schema_files to list addUser as a
        // procedure, with the file's path. The table ITEMS lists the directory itself.
        Files.writeString(dir.resolve("addUser.rsb"), "");
        try (Connection c = driver("sys1", "StringFunctions=LEN,UPPER;Location=" + dir)) {
            c.createStatement().execute("CREATE TABLE items(id INT PRIMARY KEY, name VARCHAR(20))");
            // sys_sqlinfo's STRING_FUNCTIONS row repeats the connection's StringFunctions
            // property. DUMMY has one row holding null.
            assertTrue(query(c, "SELECT * FROM sys_sqlinfo").contains("STRING_FUNCTIONS LEN,UPPER | "));
            assertEquals("LEN,UPPER | ", query(c, "SELECT VALUE FROM sys_sqlinfo WHERE NAME = 'STRING_FUNCTIONS'"));
            assertEquals("SUPPORTS_MULTIPLE_SCHEMAS | SUPPORTS_MULTIPLE_CATALOGS | ", query(c, "SELECT NAME FROM sys_sqlinfo WHERE NAME LIKE 'SUPPORTS_MULTIPLE%'"));
            assertEquals("", query(c, "SELECT * FROM sys_sqlinfo WHERE NAME = 'NOPE'"));
            assertEquals("null | ", query(c, "SELECT * FROM DUMMY"));
            assertEquals("ITEMS TABLE " + dir + " | addUser PROCEDURE " + dir.resolve("addUser.rsb") + " | ",
                query(c, "SELECT Name, Type, Location FROM sys_schema_files WHERE SchemaName = 'PUBLIC'"));
            assertEquals("PUBLIC PRIMARY PUBLIC ITEMS PRIMARY KEY | ", query(c, "SELECT * FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS"));
            // An H2 alias becomes procedure parameter rows. The result is at position 0 with a
            // null mode, and the inputs are numbered from 1.
            c.createStatement().execute("CREATE ALIAS TWICE FOR 'java.lang.Math.multiplyExact(int, int)'");
            assertEquals("TWICE 0 null RESULT | TWICE 1 IN P1 | TWICE 2 IN P2 | ",
                query(c, "SELECT SPECIFIC_NAME, ORDINAL_POSITION, PARAMETER_MODE, PARAMETER_NAME FROM INFORMATION_SCHEMA.PARAMETERS"));
            c.createStatement().execute("CREATE INDEX ix_name ON items(name)");
            StringBuilder indexes = new StringBuilder();
            // The primary key's index comes first as unique, then the added index as non-unique.
            try (ResultSet rs = c.getMetaData().getIndexInfo(null, "PUBLIC", "ITEMS", false, true)) {
                while (rs.next())
                    indexes.append(rs.getString("INDEX_NAME")).append(' ').append(rs.getString("COLUMN_NAME")).append(' ').append(rs.getBoolean("NON_UNIQUE")).append(" | ");
            }
            assertEquals("PK_ITEMS ID false | IX_NAME NAME true | ", indexes.toString());
        }
    }

    @Test
    void theEngineMakesWhatASystemTableDoesNotMakeItself(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("addUser.rsb"), "");
        Files.writeString(dir.resolve("report.rsb"), "");
        try (Connection c = driver("sys2", "Location=" + dir)) {
            c.createStatement().execute("CREATE TABLE items(id INT PRIMARY KEY); CREATE TABLE orders(id INT PRIMARY KEY)");
            // assertAll runs every check and reports all failures together. Counting, MAX, GROUP
            // BY and filtering over system tables all run in the engine. For example, seven rows
            // have names starting with REPLICATION.
            assertAll("aggregates",
                () -> assertEquals("7 REPLICATION_TIMECHECK_COLUMNS | ", query(c, "SELECT COUNT(*), MAX(NAME) FROM sys_sqlinfo WHERE NAME LIKE 'REPLICATION%'")),
                () -> assertEquals("PROCEDURE 2 | TABLE 2 | ", query(c, "SELECT Type, COUNT(*) FROM sys_schema_files WHERE SchemaName = 'PUBLIC' GROUP BY Type ORDER BY Type")),
                () -> assertEquals("2 | ", query(c, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS")));
            assertAll("WHERE, ORDER BY, DISTINCT, LIMIT and joins",
                () -> assertEquals("COUNT | OUTER_JOINS | ", query(c, "SELECT NAME FROM sys_sqlinfo WHERE NAME IN ('COUNT', 'OUTER_JOINS')")),
                () -> assertEquals("COUNT | ", query(c, "SELECT NAME FROM sys_sqlinfo WHERE NAME LIKE 'C%' AND VALUE = 'YES' ORDER BY NAME")),
                () -> assertEquals("TIMEDATE_FUNCTIONS | SUPPORT_TRANSACTION | SUPPORTS_MULTIPLE_SCHEMAS | ", query(c, "SELECT NAME FROM sys_sqlinfo ORDER BY NAME DESC LIMIT 3")),
                () -> assertEquals("TABLE | PROCEDURE | ", query(c, "SELECT DISTINCT Type FROM sys_schema_files WHERE SchemaName = 'PUBLIC'")),
                () -> assertEquals("addUser | report | ", query(c, "SELECT Name FROM sys_schema_files WHERE SchemaName = 'PUBLIC' AND Type = 'PROCEDURE' ORDER BY Name")),
                () -> {
                    // A bound parameter in a system-table WHERE is applied too, ordering ORDERS
                    // before ITEMS.
                    PreparedStatement ps = c.prepareStatement("SELECT Name FROM sys_schema_files WHERE SchemaName = ? AND Type = 'TABLE' ORDER BY Name DESC");
                    ps.setString(1, "PUBLIC");
                    ResultSet rs = ps.executeQuery();
                    assertTrue(rs.next() && rs.getString(1).equals("ORDERS") && rs.next() && rs.getString(1).equals("ITEMS") && !rs.next());
                },
                () -> assertEquals("", query(c, "SELECT * FROM DUMMY WHERE 1 = 0")),
                () -> assertEquals("COUNT null | ", query(c, "SELECT s.NAME, d.DUMMY FROM sys_sqlinfo s, DUMMY d WHERE s.NAME = 'COUNT'")));
        }
    }

    @Test
    void aSysTableOfTheSourceIsReadFromTheSource() throws Exception {
        try (Connection c = driver("sys3", "")) {
            // A sys_ table that the source itself holds is read from the source. An unknown sys_
            // name reports that the table does not exist.
            c.createStatement().execute("CREATE TABLE sys_log(id INT PRIMARY KEY, msg VARCHAR(10))");
            c.createStatement().execute("INSERT INTO sys_log VALUES (1, 'a'), (2, 'b')");
            assertAll("sys_ names of the source",
                () -> assertEquals("1 a | 2 b | ", query(c, "SELECT * FROM sys_log ORDER BY id")),
                () -> assertEquals("The table [sys_nope] does not exist.", assertThrows(SQLException.class, () -> query(c, "SELECT * FROM sys_nope")).getMessage()));
        }
    }

    @Test
    void checkCacheReportsAndRepairsTheCache() throws Exception {
        StringWriter log = new StringWriter();
        DriverManager.setLogWriter(new PrintWriter(log, true));
        // Verbosity=2 makes the cache report lines reach the DriverManager log writer.
        // ReplicationTimeCheckColumns names the column that marks a cached row as out of date.
        try (Connection c = driver("cc1", "CacheURL=\"jdbc:h2:mem:cc1cache;DB_CLOSE_DELAY=-1\";Verbosity=2;ReplicationTimeCheckColumns=MODIFIED");
             Connection cache = DriverManager.getConnection("jdbc:h2:mem:cc1cache;DB_CLOSE_DELAY=-1")) {
            Statement st = c.createStatement();
            st.execute("CREATE TABLE items(id INT PRIMARY KEY, modified TIMESTAMP)");
            st.execute("INSERT INTO items VALUES (1, '2024-01-01 00:00:00'), (2, '2024-01-01 00:00:00'), (3, '2024-01-01 00:00:00')");
            assertEquals(3, st.executeUpdate("CACHE items"));
            // After the cache is filled, three changes are made at the source: one delete, one
            // update and one insert. CHECKCACHE reports each one but changes nothing, so it
            // returns 0.
            st.execute("DELETE FROM items WHERE id = 1");
            st.execute("UPDATE items SET modified = '2024-02-02 00:00:00' WHERE id = 2");
            st.execute("INSERT INTO items VALUES (4, '2024-01-01 00:00:00')");
            assertEquals(0, st.executeUpdate("CHECKCACHE items"));
            for (String line : List.of("Record from source with [ID] = '4' could not be found in the cache.", "Record from source with [ID] = '2' is out of date in the cache.",
                "Record from cache with [ID] = '1' could not be found in the data source.", "CheckCache complete."))
                assertTrue(log.toString().contains("Cache: " + line), line);
            // WITH REPAIR fixes all three differences, returning 3, and the cache then matches the
            // source.
            assertEquals(3, st.executeUpdate("CHECKCACHE items AGAINST items WITH REPAIR"));
            assertEquals("2 2024-02-02 00:00:00 | 3 2024-01-01 00:00:00 | 4 2024-01-01 00:00:00 | ", query(cache, "SELECT * FROM items ORDER BY id"));
            // The keys ('a','bc') and ('ab','c') would be equal if their parts were joined as
            // text. CHECKCACHE must treat them as distinct, never report them as in sync, and
            // repair adds exactly the new row.
            st.execute("CREATE TABLE pairs(a VARCHAR(5), b VARCHAR(5), PRIMARY KEY (a, b))");
            st.execute("INSERT INTO pairs VALUES ('a', 'bc')");
            assertEquals(1, st.executeUpdate("CACHE pairs"));
            st.execute("INSERT INTO pairs VALUES ('ab', 'c')");
            assertEquals(0, st.executeUpdate("CHECKCACHE pairs"));
            assertFalse(log.toString().contains("in-sync"));
            assertEquals(1, st.executeUpdate("CHECKCACHE pairs WITH REPAIR"));
            assertEquals("a bc | ab c | ", query(cache, "SELECT * FROM pairs ORDER BY a"));
            // A table with no primary key cannot be checked, and the message names the table
            // twice.
            assertEquals("The \"nope\" table does not support CHECKCACHE statement, because \"nope\" does not have a primary key.",
                assertThrows(SQLException.class, () -> st.execute("CHECKCACHE nope")).getMessage());
        } finally {
            DriverManager.setLogWriter(null);
        }
    }

    @Test
    void cacheMakesATableOfComputedAndChildColumns() throws Exception {
        try (Connection h2 = DriverManager.getConnection("jdbc:h2:mem:cy1;DB_CLOSE_DELAY=-1");
             Connection c = driver("cy1", "NumericFunctions=;CacheURL=\"jdbc:h2:mem:cy1cache;DB_CLOSE_DELAY=-1\"");
             Connection cache = DriverManager.getConnection("jdbc:h2:mem:cy1cache;DB_CLOSE_DELAY=-1");
             Connection oracle = driver("cy1o;MODE=Oracle", "CacheURL=\"jdbc:h2:mem:cy1cache;DB_CLOSE_DELAY=-1\"")) {
            h2.createStatement().execute("CREATE TABLE dept(id INT PRIMARY KEY, name VARCHAR(20)); INSERT INTO dept VALUES (1, 'Sales'), (2, 'Dev');"
                + " CREATE TABLE orders(id INT PRIMARY KEY, items INTEGER ARRAY); INSERT INTO orders VALUES (1, ARRAY[10, 20]), (2, ARRAY[30]);"
                + " CREATE TABLE emp(id INT PRIMARY KEY, salary DECIMAL(10,2)); INSERT INTO emp VALUES (1, 100.50), (2, 250.25)");
            oracle.createStatement().execute("CREATE TABLE sales(region VARCHAR(5), quarter VARCHAR(5), amount INT)");
            oracle.createStatement().execute("INSERT INTO sales VALUES ('N','Q1',10),('N','Q2',20),('N','Q1',5),('S','Q1',7),('W','Q3',9)");
            Statement st = c.createStatement();
            // List.of evaluates its arguments left to right, so each CACHE runs before the query
            // that reads it. The four CACHE statements return 2 dept rows, 3 array elements, 3
            // regions and 1 sum. The pivot sums N's Q1 as 10+5=15 and leaves missing cells null.
            // The total salary is 100.50+250.25=350.75. ABS(1) is 1, computed by the engine
            // because NumericFunctions is empty. TEXT_ENCODE columns are typed VARBINARY, array
            // elements INTEGER, and COUNT(*) BIGINT.
            assertEquals(List.of(2, 3, "1 53616c6573 | 2 446576 | ", "1 10 1 | 1 20 2 | 2 30 1 | ", "VARBINARY INTEGER BIGINT", 3, "N 15 20 | S 7 null | W null null | ", 1, "350.75 1 | "),
                List.of(st.executeUpdate("CACHE dfn SELECT id, TEXT_ENCODE(name, 'UTF-8') AS enc FROM dept"), st.executeUpdate("CACHE orders_items"),
                    query(cache, "SELECT id, RAWTOHEX(enc) FROM dfn ORDER BY id"), query(cache, "SELECT * FROM orders_items ORDER BY id, _index"),
                    typeName(st, "SELECT id, TEXT_ENCODE(name, 'UTF-8') FROM dept", 2) + " " + typeName(st, "SELECT * FROM orders_items", 3)
                        + " " + typeName(st, "SELECT id, COUNT(*) FROM orders_items GROUP BY id", 2),
                    oracle.createStatement().executeUpdate("CACHE pv SELECT * FROM sales PIVOT (SUM(amount) FOR quarter IN ('Q1' AS q1, 'Q2' AS q2)) p"),
                    query(cache, "SELECT * FROM pv ORDER BY region"), st.executeUpdate("CACHE m SELECT SUM(salary) AS s, ABS(1) AS a FROM emp"),
                    query(cache, "SELECT * FROM m")));
        }
    }

    static String typeName(Statement st, String sql, int column) throws SQLException {
        return st.executeQuery(sql).getMetaData().getColumnTypeName(column);
    }

    @Test
    void replicateCopiesOnlyNewerRowsIntoEachDestination() throws Exception {
        StringWriter log = new StringWriter();
        DriverManager.setLogWriter(new PrintWriter(log, true));
        try {
            // All four destinations read the same source rp0. The table is therefore created only
            // if missing and cleared at the start of each round.
            for (String cache : List.of("jdbc:h2:mem:rp1", "jdbc:apachekafka:mem:rp2", "jdbc:cds:mem:rp3", "jdbc:h2:mem:rp4;MODE=MSSQLServer")) {
                try (Connection c = driver("rp0", "CacheURL=\"" + cache + ";DB_CLOSE_DELAY=-1\";ReplicationTimeCheckColumns=MODIFIED;Verbosity=5");
                     Connection read = DriverManager.getConnection(cache + ";DB_CLOSE_DELAY=-1")) {
                    Statement st = c.createStatement();
                    st.execute("CREATE TABLE IF NOT EXISTS items(id INT PRIMARY KEY, modified TIMESTAMP)");
                    st.execute("DELETE FROM items");
                    st.execute("INSERT INTO items VALUES (1, '2024-01-01 00:00:00'), (2, '2024-01-02 00:00:00')");
                    // The first REPLICATE copies both rows. The second copies only the newer row
                    // 3, so it returns 1, and the destination then holds ids 1 to 3.
                    assertEquals(2, st.executeUpdate("REPLICATE items"));
                    st.execute("INSERT INTO items VALUES (3, '2024-01-03 00:00:00')");
                    assertEquals(1, st.executeUpdate("REPLICATE items"));
                    assertEquals("1 | 2 | 3 | ", query(read, "SELECT id FROM items ORDER BY id"), cache);
                }
            }
            // Verbosity=5 logs query execution, and at least one destination is expected to write
            // its rows through WriteToServer.
            assertTrue(log.toString().contains("Query Execution: Starting WriteToServer"));
        } finally {
            DriverManager.setLogWriter(null);
        }
    }

    static String tables(Connection c, String name, String... types) throws SQLException {
        StringBuilder sb = new StringBuilder();
        // An empty type list is passed as null, which under JDBC's getTables means every type.
        try (ResultSet rs = c.getMetaData().getTables(null, "PUBLIC", name, types.length == 0 ? null : types)) {
            while (rs.next())
                sb.append(rs.getString("TABLE_NAME")).append(' ');
        }
        return sb.toString();
    }

    @Test
    void aSecondGetTablesIsAnsweredFromTheMetadataCache() throws Exception {
        try (Connection c = driver("mc1", "CacheURL=\"jdbc:h2:mem:mc1cache;DB_CLOSE_DELAY=-1\";CacheMetadataTables=true")) {
            for (String sql : new String[] { "CREATE TABLE t1(id INT)", "CREATE TABLE e1(id INT)", "CREATE VIEW v1 AS SELECT id FROM t1" })
                c.createStatement().execute(sql);
            // The repeat call must give the same answer when served from the metadata cache. "_1"
            // matches any single character followed by 1.
            assertEquals("E1 ", tables(c, "E%", "TABLE"));
            assertEquals("E1 ", tables(c, "E%", "TABLE"));
            assertEquals("E1 T1 V1 ", tables(c, "%"));
            assertEquals("V1 ", tables(c, "_1", "VIEW"));
            // The cached connection does not see T2 after it is created, while a new connection
            // without the cache lists it.
            c.createStatement().execute("CREATE TABLE t2(id INT)");
            assertEquals("E1 T1 ", tables(c, "%", "TABLE"));
            try (Connection uncached = driver("mc1", "")) {
                assertEquals("E1 T1 T2 ", tables(uncached, "%", "TABLE"));
            }
        }
    }

    @Test
    void aChildTableGivesOneRowPerArrayElement() throws Exception {
        try (Connection h2 = DriverManager.getConnection("jdbc:h2:mem:ch1;DB_CLOSE_DELAY=-1"); Connection c = driver("ch1", "")) {
            // Orders 3 and 4 have a NULL array and an empty array, so neither contributes any
            // child rows.
            h2.createStatement().execute("CREATE TABLE orders(id INT PRIMARY KEY, cust VARCHAR(20), items INTEGER ARRAY);"
                + " INSERT INTO orders VALUES (1, 'ann', ARRAY[10, 20]), (2, 'bob', ARRAY[30]), (3, 'cy', NULL), (4, 'dee', ARRAY[])");
            // Each element row carries the parent's id and cust, the element itself under the
            // array's column name items, and its position counted from 1.
            assertEquals("1 ann 10 1 | 1 ann 20 2 | 2 bob 30 1 | ", query(c, "SELECT * FROM orders_items"));
            assertEquals("20 1 | 30 2 | ", query(c, "SELECT items, id FROM orders_items WHERE items > 15"));
            assertEquals("10 | 20 | ", query(c, "SELECT items FROM orders_items WHERE id = 1"));
            assertEquals("30 | ", query(c, "SELECT i.items FROM orders_items i WHERE i.cust = 'bob'"));
            assertEquals("30 | 20 | 10 | ", query(c, "SELECT items FROM orders_items ORDER BY items DESC"));
            assertEquals("1 | 2 | ", query(c, "SELECT DISTINCT id FROM orders_items"));
            assertEquals("1 2 | 2 1 | ", query(c, "SELECT id, COUNT(*) AS n FROM orders_items GROUP BY id"));
            assertEquals("ann 10 | ann 20 | bob 30 | ", query(c, "SELECT o.cust, i.items FROM orders o JOIN orders_items i ON i.id = o.id ORDER BY i.items"));
            // An unknown column of a child table is reported by name.
            assertEquals("Unknown column 'nope'.", assertThrows(SQLException.class, () -> query(c, "SELECT nope FROM orders_items")).getMessage());
            // A subquery on a child table: the engine reads IN's values, and joins EXISTS as a semi join, NOT EXISTS as an anti join.
            assertEquals("ann | bob | ", query(c, "SELECT cust FROM orders WHERE id IN (SELECT id FROM orders_items WHERE items > 15)"));
            // cy and dee have no child rows, so EXISTS drops them and NOT EXISTS keeps only them.
            assertEquals("ann | bob | ", query(c, "SELECT cust FROM orders o WHERE EXISTS (SELECT 1 FROM orders_items i WHERE i.id = o.id)"));
            assertEquals("cy | dee | ", query(c, "SELECT cust FROM orders o WHERE NOT EXISTS (SELECT 1 FROM orders_items i WHERE i.id = o.id)"));
        }
    }
}
