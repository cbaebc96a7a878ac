/*
 * Tests the engine's own SQL functions (ABS, SUBSTRING, REGEXP_REPLACE, TEXT_ENCODE and DEGREES),
 * first called directly and then reached through peldador connections over an in-memory H2 source.
 * It also tests alias generation and cloning of expression nodes. Direct calls go through the arg,
 * abs and call helpers. The driver tests create data through a plain H2 connection, query the same
 * database through the driver, and use DriverTest.received to check which SQL reached the source.
 * A connection with empty or short NumericFunctions and StringFunctions lists is expected to
 * compute the other functions itself and send the source only plain column reads.
 */
package PeldaDor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.UnsupportedCharsetException;
import java.sql.Types;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.junit.jupiter.api.Test;

class SqlFunctionTest {

    /** Argument node with a fixed value and type, as a column of the current row would give. */
    private static EvaluationNode arg(Object value, TypeDescriptor type) {
        // The anonymous node ignores both the context and the row, so every evaluation returns the
        // same value and type. A null type is allowed here, which lets engineFunctionErrors reach
        // AbsFunction's invalid-expression path.
        return new EvaluationNode() {
            public Object evaluate(ExpressionContext xc, ExecResult rs) { return value; }
            public TypeDescriptor resolveType(ExpressionContext xc) { return type; }
        };
    }

    /**
     * Wraps the value in a one-argument AbsFunction whose type descriptor carries the SQL type and
     * scale, then evaluates it with a fresh ExpressionContext. The row is null, which works
     * because arg never reads it.
     */
    private static Object abs(Object value, int type, int scale) throws Exception {
        return new AbsFunction(null, List.of(arg(value, new TypeDescriptor(type, scale))))
                .evaluate(new ExpressionContext(), null);
    }

    private static Object call(BuiltinFunction f, Object... args) throws Exception {
        // Passes raw values straight to BuiltinFunction.evaluate with a null context, so these
        // checks bypass expression nodes and type resolution entirely.
        return f.evaluate(null, args);
    }

    private static ItemList<Expression> list(Expression... items) {
        // The FunctionColumn constructors take an ItemList, so the varargs are copied into one.
        ItemList<Expression> l = new ItemList<>();
        l.addAll(List.of(items));
        return l;
    }

    @Test
    void engineFunctionsEvaluate() throws Exception {
        // An INTEGER argument stays an integer: -7 gives 7. For DECIMAL with scale 2, the text
        // "-2.5" gives 2.50. BigDecimal.equals compares scale as well as value, so the scale must
        // come from the type descriptor and not from the input; 2.5 would fail this check.
        assertEquals(7, abs(-7, Types.INTEGER, 0));
        assertEquals(new BigDecimal("2.50"), abs("-2.5", Types.DECIMAL, 2));
        assertNull(abs(null, Types.INTEGER, 0));

        SubstringFunction sub = new SubstringFunction();
        // Start 2 with length 3 gives "ell", so positions count from 1. Start 0 with no length
        // returns the whole string. A start past the end gives "" even with length -1, whereas
        // engineFunctionErrors expects start 1 with length -1 to throw. A null input gives null.
        assertEquals("ell", call(sub, "hello", 2, 3));
        assertEquals("hello", call(sub, "hello", 0));
        assertEquals("", call(sub, "hello", 9, -1));
        assertNull(call(sub, null, 1));

        RegexpReplaceFunction re = new RegexpReplaceFunction();
        // The arguments are source, pattern and replacement, then optional position, occurrence
        // and match type. With occurrence 2, only the second "a" changes, giving "aba". Position 2
        // skips the first "a" of "aXa", giving "aXb". Groups are written \2 and \1, while "$x"
        // stays literal. Occurrence 0 replaces every match, and "i" makes "a" match "A", so "AbA"
        // becomes "xbx".
        assertEquals("bbb", call(re, "aaa", "a", "b"));
        assertEquals("aba", call(re, "aaa", "a", "b", 1, 2));
        assertEquals("aXb", call(re, "aXa", "a", "b", 2));
        assertEquals("def abc", call(re, "abc-def", "(\\w+)-(\\w+)", "\\2 \\1"));
        assertEquals("$x", call(re, "a", "a", "$x"));
        assertEquals("xbx", call(re, "AbA", "a", "x", 1, 0, "i"));

        TextEncodeFunction enc = new TextEncodeFunction();
        // The charset may be passed as a String or as a char[]. A null text gives an empty byte
        // array, not null.
        assertArrayEquals(new byte[] { 0x68, (byte) 0xC3, (byte) 0xA9 }, (byte[]) call(enc, "h\u00e9", "UTF-8"));
        assertArrayEquals(new byte[] { 0x61 }, (byte[]) call(enc, "a", "US-ASCII".toCharArray()));
        assertArrayEquals(new byte[0], (byte[]) call(enc, null, "UTF-8"));

        RadiansToDegreesFunction deg = new RadiansToDegreesFunction();
        // DEGREES of Math.PI must be 180 within 1e-9. The (Object) cast makes the varargs hold one
        // null element instead of passing a null array.
        assertEquals(180.0, (Double) call(deg, Math.PI), 1e-9);
        assertNull(call(deg, (Object) null));
    }

    @Test
    void engineFunctionErrors() {
        // SUBSTRING rejects a negative length at a valid start, and the message is checked word
        // for word because it also reaches JDBC callers unchanged. The next checks cover wrong
        // argument counts: SUBSTRING with no start, DEGREES with two arguments and TEXT_ENCODE
        // with no charset.
        FunctionException e = assertThrows(FunctionException.class, () -> call(new SubstringFunction(), "hello", 1, -1));
        assertEquals("You must specify a positive number for the length.", e.getMessage());
        assertThrows(FunctionException.class, () -> call(new SubstringFunction(), "hello"));
        assertThrows(FunctionException.class, () -> call(new RadiansToDegreesFunction(), 1, 2));
        assertThrows(FunctionException.class, () -> call(new TextEncodeFunction(), "a"));

        RegexpReplaceFunction re = new RegexpReplaceFunction();
        // A bad pattern surfaces as java.util.regex's own PatternSyntaxException, not wrapped. An
        // unknown match-type letter, and a position of 0, are rejected as FunctionException.
        assertThrows(PatternSyntaxException.class, () -> call(re, "abc", "(", "x"));
        e = assertThrows(FunctionException.class, () -> call(re, "abc", "b", "x", 1, 0, "q"));
        assertTrue(e.getMessage().startsWith("Invalid match type character: 'q'."));
        assertThrows(FunctionException.class, () -> call(re, "abc", "b", "x", 0));

        TextEncodeFunction enc = new TextEncodeFunction();
        // An unknown charset name surfaces as UnsupportedCharsetException. A non-String first
        // argument fails with the message below; assertThrows with Exception.class accepts any
        // exception type.
        assertThrows(UnsupportedCharsetException.class, () -> call(enc, "a", "no-such-charset"));
        Exception te = assertThrows(Exception.class, () -> call(enc, 5, "UTF-8"));
        assertEquals("TEXT_ENCODE requires a String as the first input.", te.getMessage());

        // A null type descriptor from arg makes ABS fail with the given message, even though the
        // value -1 itself is valid.
        e = assertThrows(FunctionException.class,
                () -> new AbsFunction(null, List.of(arg(-1, null))).evaluate(new ExpressionContext(), null));
        assertEquals("Invalid ABS expression.", e.getMessage());
    }

    @Test
    void functionsTheSourceLacksAreComputedByTheEngine() throws Exception {
        // Opens three connections to one H2 database: a plain one for setup and for reading what
        // the source ran, a driver connection with default function lists, and a driver connection
        // with empty NumericFunctions and StringFunctions lists. DB_CLOSE_DELAY=-1 keeps the
        // in-memory database alive across these connections.
        String source = "jdbc:h2:mem:sqlfunctions;DB_CLOSE_DELAY=-1";
        try (java.sql.Connection h2 = java.sql.DriverManager.getConnection(source); java.sql.Statement src = h2.createStatement();
             java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:peldador:URL=\"" + source + "\""); java.sql.Statement st = c.createStatement();
             java.sql.Connection lacking = java.sql.DriverManager.getConnection("jdbc:peldador:URL=\"" + source + "\";NumericFunctions=;StringFunctions=");
             java.sql.Statement ls = lacking.createStatement()) {
            src.execute("CREATE TABLE t (id INT, name VARCHAR(10), x DOUBLE, s VARCHAR(10), n INT, d DECIMAL(10,2))");
            src.execute("INSERT INTO t VALUES (1, 'h\u00e9', 3.141592653589793, 'a1b22', -5, 300.50), (2, 'ok', 0, 'hello', 7, -50)");
            // H2 starts recording query statistics before any driver query runs, and the later
            // check of the sent text relies on that record.
            src.execute("SET QUERY_STATISTICS TRUE");
            java.sql.ResultSet rs = st.executeQuery("SELECT TEXT_ENCODE(name, 'UTF-8') FROM t WHERE id = 1");
            assertTrue(rs.next());
            assertArrayEquals(new byte[] { 0x68, (byte) 0xC3, (byte) 0xA9 }, rs.getBytes(1));
            // getString on the binary column gives the bytes as lower-case hex.
            assertEquals("68c3a9", rs.getString(1));
            // DriverTest.rows joins columns with "," and rows with ";". Row 1: DEGREES(3.14159...)
            // is 180.0, SUBSTRING('a1b22', 2, 3) is '1b2', every digit becomes '#' to give
            // 'a#b##', and ABS(-5) is 5. Row 2 works the same way from its own values.
            assertEquals("180.0,1b2,a#b##,5;0.0,ell,hello,7",
                    DriverTest.rows(ls, "SELECT DEGREES(x), SUBSTRING(s, 2, 3), REGEXP_REPLACE(s, '[0-9]', '#'), ABS(n) FROM t ORDER BY id"));
            // The WHERE filter on an engine function keeps only id 1, where n is -5. In the next
            // check, row 1 has d = 300.50, so d - 100 gives 200.50 and d * 1.5 gives 450.750. Row
            // 2 has d = -50, giving 150.00 and 75.000. The filter keeps both rows, because ABS(d -
            // 100.4) is 200.10 and 150.40.
            assertEquals("1", DriverTest.rows(ls, "SELECT id FROM t WHERE ABS(n) = 5"));
            // ABS of a calculation or a literal keeps its scale.
            assertEquals("200.50,450.750,2.5;150.00,75.000,2.5",
                    DriverTest.rows(ls, "SELECT ABS(d - 100), ABS(d * 1.5), ABS(2.5) FROM t WHERE ABS(d - 100.4) > 150 ORDER BY id"));
            // DISTINCT, ORDER BY on the alias and LIMIT all run in the engine over first letters
            // 'a' and 'h', so the descending first row is "h".
            assertEquals("h", DriverTest.rows(ls, "SELECT DISTINCT SUBSTRING(s, 1, 1) AS c FROM t ORDER BY c DESC LIMIT 1"));
            String sent = DriverTest.received(src);
            // The source receives one plain SELECT of just the columns that the functions need.
            // None of the function names, DISTINCT or FETCH appear, so every one of those steps
            // ran in the driver. FETCH is how the formatter writes LIMIT.
            assertTrue(sent.contains("SELECT t.x, t.s, t.n, t.id FROM t"), sent);
            for (String name : new String[] { "TEXT_ENCODE", "DEGREES", "SUBSTRING", "REGEXP", "ABS", "DISTINCT", "FETCH" })
                assertFalse(sent.contains(name), sent);
            // An item with no alias is labelled by its SQL text, so the labels are "ABS(n) * 2"
            // and "7".
            java.sql.ResultSetMetaData md = ls.executeQuery("SELECT ABS(n) * 2, 7 FROM t").getMetaData();
            assertEquals("ABS(n) * 2|7", md.getColumnLabel(1) + "|" + md.getColumnLabel(2));
            // Engine function errors reach JDBC as SQLException with the function's own message.
            // Argument-count errors give the allowed range, here "1 to 1".
            assertEquals("You must specify a positive number for the length.",
                    assertThrows(java.sql.SQLException.class, () -> ls.executeQuery("SELECT SUBSTRING(s, 2, -1) FROM t")).getMessage());
            assertEquals("The DEGREES function takes 1 to 1 arguments, not 2.",
                    assertThrows(java.sql.SQLException.class, () -> ls.executeQuery("SELECT DEGREES(x, 1) FROM t")).getMessage());
        }
    }

    @Test
    void binaryValuesSortByTheirUnsignedBytes() throws Exception {
        String source = "jdbc:h2:mem:sqlfunctionsbinary;DB_CLOSE_DELAY=-1";
        try (java.sql.Connection h2 = java.sql.DriverManager.getConnection(source); java.sql.Statement src = h2.createStatement();
             java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:peldador:URL=\"" + source + "\""); java.sql.Statement st = c.createStatement()) {
            src.execute("CREATE TABLE t (id INT, name VARCHAR(10))");
            src.execute("INSERT INTO t VALUES (1, 'ann'), (2, 'h\u00e9'), (3, 'hello'), (4, 'bob')");
            assertEquals("2;3;4;1", DriverTest.rows(st, "SELECT id FROM t ORDER BY TEXT_ENCODE(name, 'UTF-8') DESC"));
            // Each id is its own group, so MAX(name) is just that row's name. Ordering by the
            // binary alias e gives ascending unsigned byte order.
            assertEquals("1,616e6e;4,626f62;3,68656c6c6f;2,68c3a9",
                    DriverTest.rows(st, "SELECT id, TEXT_ENCODE(MAX(name), 'UTF-8') e FROM t GROUP BY id ORDER BY e"));
            // Equal binary values are one group, one distinct row, one row of a UNION.
            String first = "TEXT_ENCODE(SUBSTRING(name, 1, 1), 'UTF-8')";
            assertEquals("61,1;62,1;68,2", DriverTest.rows(st, "SELECT e, COUNT(*) FROM (SELECT " + first + " e FROM t) q GROUP BY e ORDER BY e"));
            // With no ORDER BY, DISTINCT and UNION are expected to keep each value where it first
            // appears in row order: ann, then the h rows, then bob.
            assertEquals("61;68;62", DriverTest.rows(st, "SELECT DISTINCT " + first + " FROM t"));
            assertEquals("61;68;62", DriverTest.rows(st, "SELECT " + first + " FROM t UNION SELECT " + first + " FROM t"));
            // An unknown column inside a function in ORDER BY is reported by name.
            assertEquals("Column or function 'nosuch' is not recognized", assertThrows(java.sql.SQLException.class,
                    () -> st.executeQuery("SELECT id FROM t ORDER BY TEXT_ENCODE(nosuch, 'UTF-8')")).getMessage());
        }
    }

    @Test
    void engineFunctionsReadWhatOnlyTheSourceComputes() throws Exception {
        // The connection us names UPPER as a string function the source supports, while st uses
        // the defaults. Each query wraps a function that the source computes inside one that only
        // the engine computes, or mixes them across items, WHERE, ORDER BY and GROUP BY.
        String source = "jdbc:h2:mem:sqlfunctionsnested;DB_CLOSE_DELAY=-1";
        try (java.sql.Connection h2 = java.sql.DriverManager.getConnection(source); java.sql.Statement src = h2.createStatement();
             java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:peldador:URL=\"" + source + "\""); java.sql.Statement st = c.createStatement();
             java.sql.Connection upper = java.sql.DriverManager.getConnection("jdbc:peldador:URL=\"" + source + "\";StringFunctions=UPPER;NumericFunctions=PI");
             java.sql.Statement us = upper.createStatement()) {
            src.execute("CREATE TABLE t (id INT, s VARCHAR(10))");
            src.execute("INSERT INTO t VALUES (1, 'hello'), (2, 'abc'), (3, 'xy')");
            src.execute("SET QUERY_STATISTICS TRUE");
            // ORDER BY 1 DESC sorts on the encoded bytes of the upper-cased text, not on the text
            // itself.
            assertEquals("5859;48454c4c4f;414243", DriverTest.rows(st, "SELECT TEXT_ENCODE(UPPER(s), 'UTF-8') FROM t ORDER BY 1 DESC"));
            // Match type "i" lets the lower-case pattern 'l' match the source's upper-case output,
            // so 'HELLO' becomes 'HE__O'.
            assertEquals("HE__O;ABC;XY", DriverTest.rows(us, "SELECT REGEXP_REPLACE(UPPER(s), 'l', '_', 1, 0, 'i') FROM t"));
            // Every upper-cased string collapses to 'x', so DISTINCT in the engine leaves a single
            // row.
            assertEquals("x", DriverTest.rows(us, "SELECT DISTINCT REGEXP_REPLACE(UPPER(s), '[A-Z]+', 'x') FROM t"));
            // ORDER BY id works although id is not selected, giving ids 3, 2, 1.
            assertEquals("5859;414243;48454c4c4f", DriverTest.rows(st, "SELECT TEXT_ENCODE(UPPER(s), 'UTF-8') FROM t ORDER BY id DESC"));
            // The binary comparison in WHERE keeps 'hello' and 'xy', whose first bytes exceed that
            // of 'b', and drops 'abc'.
            assertEquals("48454c4c4f;5859", DriverTest.rows(st,
                    "SELECT TEXT_ENCODE(UPPER(s), 'UTF-8') FROM t WHERE TEXT_ENCODE(s, 'UTF-8') > TEXT_ENCODE('b', 'UTF-8')"));
            // The concatenation with 'x' runs before encoding, so the first column is the second
            // column plus one extra byte. ORDER BY 2 sorts by the second column, descending.
            assertEquals("585978,5859;48454c4c4f78,48454c4c4f;41424378,414243",
                    DriverTest.rows(st, "SELECT TEXT_ENCODE(UPPER(s) || 'x', 'UTF-8'), TEXT_ENCODE(UPPER(s), 'UTF-8') FROM t ORDER BY 2 DESC"));
            // Items without a name beside them are read under their text.
            assertEquals("5859,6,7;414243,4,7", DriverTest.rows(st, "SELECT TEXT_ENCODE(UPPER(s), 'UTF-8'), id * 2, 7 FROM t WHERE id > 1 ORDER BY id DESC"));
            // Grouping by s makes single-row groups, so COUNT(*) * 2 is 2 in every row. ORDER BY 1
            // sorts by the binary item.
            assertEquals("616263,2;68656c6c6f,2;7879,2", DriverTest.rows(st, "SELECT TEXT_ENCODE(s, 'UTF-8'), COUNT(*) * 2 FROM t GROUP BY s ORDER BY 1"));
            // An item, ORDER BY or GROUP BY term that only the source computes, beside what the engine computes.
            assertEquals("HELLO,1;ABC,2;XY,3|3,xy;2,abc;1,hello|0,1,2;1,2,4", DriverTest.rows(us, "SELECT UPPER(s), ABS(id) FROM t ORDER BY id")
                    + "|" + DriverTest.rows(us, "SELECT ABS(id), s FROM t ORDER BY LENGTH(s)")
                    + "|" + DriverTest.rows(us, "SELECT MOD(id, 2) m, COUNT(*), SUM(ABS(id)) FROM t GROUP BY MOD(id, 2) ORDER BY m"));
            // Only WHERE reads what the engine computes, beside an item or ORDER BY term that only the source computes.
            assertEquals("XY,3;ABC,2|abc;hello", DriverTest.rows(us, "SELECT UPPER(s), id FROM t WHERE ABS(id) > 1 ORDER BY id DESC")
                    + "|" + DriverTest.rows(us, "SELECT s FROM t WHERE ABS(id) < 3 ORDER BY UPPER(s)"));
            // UPPER(s) reached the source, but the engine-only functions TEXT_ENCODE and
            // REGEXP_REPLACE never did, across all the mixed queries above.
            String sent = DriverTest.received(src);
            assertTrue(sent.contains("UPPER(s)") && !sent.contains("TEXT_ENCODE") && !sent.contains("REGEXP"), sent);
            // With one argument, REGEXP_REPLACE fails the count check against its range of 2 to 6.
            assertEquals("The REGEXP_REPLACE function takes 2 to 6 arguments, not 1.", assertThrows(java.sql.SQLException.class,
                    () -> us.executeQuery("SELECT REGEXP_REPLACE(UPPER(s)) FROM t")).getMessage());
        }
    }

    @Test
    void functionColumnGeneratesItsAlias() {
        TableReference t = TableReference.builder("t").build();
        FunctionColumn f = new FunctionColumn("sys.f", list(new ColumnExpression(t, "c"), new ColumnExpression("x y")));
        assertEquals("sys_f_t_c_x_x0020_y", f.getAlias());
        assertFalse(f.isAliased());
        assertTrue(f.matches("SYS.F"));

        // The nested alias embeds f's full generated alias, then the operands a and b. The '+'
        // operator leaves no trace.
        FunctionColumn g = new FunctionColumn("g", list(f,
                new BinaryExpression("+", new ColumnExpression("a"), new ColumnExpression("b"))));
        assertEquals("g_sys_f_t_c_x_x0020_y_a_b", g.getAlias());
        // The three-argument constructor sets an explicit alias, so isAliased is true.
        assertTrue(new FunctionColumn("h", "total", list()).isAliased());
    }

    @Test
    void clonesKeepAliasState() {
        // A FunctionColumn clone is a new object that keeps the generated alias and the
        // not-aliased state, but shares the same argument list instance.
        FunctionColumn f = new FunctionColumn("f", list(new ColumnExpression("a")));
        FunctionColumn fc = (FunctionColumn) f.clone();
        assertNotSame(f, fc);
        assertEquals("f_a", fc.getAlias());
        assertFalse(fc.isAliased());
        assertSame(f.getArguments(), fc.getArguments());

        // An AliasedExpression clone keeps its alias flag and shares the wrapped expression.
        // Without an alias, it has a null alias and is not aliased.
        ValueExpression v = new ValueExpression() { };
        AliasedExpression a = (AliasedExpression) new AliasedExpression("total", v).clone();
        assertTrue(a.isAliased());
        assertSame(v, a.getExpression());
        assertFalse(a.matches("total"));
        AliasedExpression plain = (AliasedExpression) new AliasedExpression(v).clone();
        assertNull(plain.getAlias());
        assertFalse(plain.isAliased());

        // A WrappedExpression built with false is not aliased after cloning, and it shares its
        // child.
        BinaryExpression sum = new BinaryExpression("+", new ColumnExpression("a"), new ColumnExpression("b"));
        WrappedExpression w = (WrappedExpression) new WrappedExpression("s", sum, false).clone();
        assertFalse(w.isAliased());
        assertSame(sum, w.getChild());

        // SubqueryExpression clones deeply: both the SELECT and its column objects are new, but
        // the column names carry over. A null subquery clones to null.
        SelectStatement select = new SelectStatement();
        select.getColumns().add(new ColumnExpression("a"));
        SubqueryExpression sq = (SubqueryExpression) new SubqueryExpression(select).clone();
        assertNotSame(select, sq.getExpression());
        assertNotSame(select.getColumns().get(0), sq.getExpression().getColumns().get(0));
        assertEquals("a", sq.getExpression().getColumns().get(0).getName());
        assertNull(((SubqueryExpression) new SubqueryExpression(null).clone()).getExpression());
    }
}
