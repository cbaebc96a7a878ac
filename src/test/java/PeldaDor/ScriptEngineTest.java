/*
 * Tests the script engine behind EXEC and CALL through the driver, and its tag nodes and formatter
 * functions directly. exec writes a script into a temporary directory, points the driver's
 * Location option at it and flattens the result: labels first, then each row after a "|". The tag
 * tests build TagNode trees by hand and drive ElseNode with a BeforeEvent. The formatter tests
 * call evaluate through eval.
 */
package PeldaDor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScriptEngineTest {
    private static String eval(ExpressionFunction f, String... args) throws FunctionException {
        // The second array has the same length as the arguments and holds only nulls.
        return f.evaluate(args, new String[args.length]);
    }

    /**
     * JUnit gives each test a fresh directory, so scripts from one test never reach another.
     */
    @TempDir
    Path scripts;

    private String exec(String script, String sql) throws Exception {
        // Every call overwrites s.rsb, so the procedure is always named s.
        Files.writeString(scripts.resolve("s.rsb"), script);
        try (Connection c = DriverManager.getConnection("jdbc:peldador:URL=jdbc:h2:mem:i12script;Location=" + scripts);
             ResultSet rs = c.createStatement().executeQuery(sql)) {
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) sb.append(i == 1 ? "" : ",").append(rs.getMetaData().getColumnLabel(i));
            while (rs.next())
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) sb.append(i == 1 ? "|" : ",").append(rs.getString(i));
            return sb.toString();
        }
    }

    @Test
    void execRunsTheUsersScript() throws Exception {
        // For each item of word, a character code above limit pushes n = min(code, 100). Otherwise
        // "a" pushes the transformed word and any other item pushes isnull('-'). With 'a,b,x' and
        // 110, x (120) gives min(110, 100) = 100, and "a" gives the word with its commas encoded
        // as _x002C_. The rsb, api and arc prefixes are accepted alike.
        String script = "<rsb:foreach in=\"[word]\" attr=\"l.c\">\n"
                + " <rsb:if value=\"[l.c | ascii]\" operator=\"greaterthan\" compare=\"[limit]\">\n"
                + "  <api:push c=\"[l.c]\" n=\"[l.c | ascii | min([limit], 100)]\"/>\n"
                + "  <rsb:else><rsb:choose>\n"
                + "   <rsb:when value=\"[l.c]\" compare=\"a\"><arc:push c=\"[l.c]\" n=\"[word | transform]\"/></rsb:when>\n"
                + "   <rsb:else><rsb:push c=\"[l.c]\" n=\"[none | isnull('-')]\"/></rsb:else>\n"
                + "  </rsb:choose></rsb:else>\n"
                + " </rsb:if>\n"
                + " <rsb:else><rsb:push c=\"none\"/></rsb:else>\n"
                + "</rsb:foreach>";
        assertEquals("c,n|a,a_x002C_b_x002C_x|b,-|x,100", exec(script, "EXEC s @word = 'a,b,x', @limit = 110"));
        // [1] and [2] read CALL's arguments by position.
        assertEquals("c,n|a,a_x002C_x|x,100", exec(script.replace("[word]", "[1]").replace("[limit]", "[2]").replace("word |", "1 |"), "CALL s('a,x', 110)"));
        // An empty word gives foreach no item, so the foreach's own else pushes c=none.
        assertEquals("c|none", exec(script, "EXEC s @word = '', @limit = 1"));
        // Parameter names match without case: @Limit fills [LIMIT].
        assertEquals("c,n|a,a_x002C_b_x002C_x|b,-|x,100", exec(script.replace("[word]", "[Word]").replace("[limit]", "[LIMIT]"), "EXEC s @Word = 'a,b,x', @Limit = 110"));
        // The script's name is matched without case.
        assertEquals("c,n|a,a_x002C_b_x002C_x|b,-|x,100", exec(script, "EXEC S @word = 'a,b,x', @limit = 110"));
    }

    @Test
    void scriptErrorsAndTheLicenceProcedures() throws Exception {
        String path = scripts.resolve("s.rsb").toString();
        // The else stands at top level on the third line (push, blank, else), and the message
        // gives the file and that line.
        SQLException e = assertThrows(SQLException.class, () -> exec("<rsb:push a=\"1\"/>\n\n<rsb:else/>", "EXEC s"));
        assertEquals("This tag must be inside another tag.\n File: " + path + "\n Line: 3", e.getMessage());
        // The foreach may not assign into the _input item.
        e = assertThrows(SQLException.class, () -> exec("<rsb:foreach in=\"1\" attr=\"_input.x\"/>", "EXEC s"));
        assertEquals("This item cannot be modified.", e.getMessage());
        e = assertThrows(SQLException.class, () -> exec("<rsb:push a=\"[a | cosh]\"/>", "EXEC s"));
        assertEquals("The formatter cosh is not known.", e.getMessage());
        // A script named like the licence procedure exists, yet EXEC reports it missing in either
        // case, echoing the name as written.
        Files.writeString(scripts.resolve("sys_activatelicense.rsb"), "<rsb:push a=\"1\"/>");
        e = assertThrows(SQLException.class, () -> exec("", "EXEC sys_activatelicense 1, 1"));
        assertEquals("The procedure 'sys_activatelicense' does not exist.", e.getMessage());
        e = assertThrows(SQLException.class, () -> exec("", "EXEC SYS_ACTIVATELICENSE 1, 1"));
        assertEquals("The procedure 'SYS_ACTIVATELICENSE' does not exist.", e.getMessage());
    }

    @Test
    void elseRunsItsChildrenInsideIfOrChoose() throws Exception {
        List<String> ran = new ArrayList<>();
        // The if handler must be set before ElseNode is built, since ElseNode checks its parent's
        // handler.
        TagNode ifTag = new TagNode("rsb:if", null);
        ifTag.handler = new IfNode(ifTag);
        TagNode elseTag = new TagNode("rsb:else", ifTag);
        new TagNode("rsb:set", elseTag).handler = (Visitable) e -> ran.add("a");
        // This child has no handler; ran ends up holding only "a" and "b", so it is skipped and
        // the others run in order.
        new TagNode("text", elseTag);
        new TagNode("rsb:set", elseTag).handler = (Visitable) e -> ran.add("b");
        ElseNode node = new ElseNode(elseTag);
        assertEquals("rsb:else", node.getLabel());
        BeforeEvent ev = new BeforeEvent(new EventData(), null);
        node.accept(ev);
        assertEquals(List.of("a", "b"), ran);
        // After a normal run the event's running list is empty again.
        assertTrue(ev.running.isEmpty());

        TagNode choose = new TagNode("api:choose", null);
        choose.handler = new ChooseNode(choose);
        TagNode elseInChoose = new TagNode("api:else", choose);
        FunctionException boom = new FunctionException("rsb:x", "boom");
        new TagNode("rsb:x", elseInChoose).handler = (Visitable) e -> { throw boom; };
        ElseNode failing = new ElseNode(elseInChoose);
        // The child's own exception comes through unchanged, and the event records it and the
        // failing else, then clears running.
        assertSame(boom, assertThrows(FunctionException.class, () -> failing.accept(ev)));
        assertSame(boom, ev.failure);
        assertSame(failing, ev.failedTag);
        assertTrue(ev.running.isEmpty());
    }

    @Test
    void misplacedElseIsAScriptErrorWithFileAndLine() {
        TagNode set = new TagNode("rsb:set", null);
        // A parent whose handler is neither an if nor a choose makes the else misplaced.
        set.handler = new Object();
        TagNode elseTag = new TagNode("arc:else", set);
        elseTag.location = new SourceToken.Location(new File("scripts/page.rsb"), 10);
        elseTag.line = 12;
        LocatedException ex = assertThrows(LocatedException.class, () -> new ElseNode(elseTag));
        assertEquals("arc:else", ex.getCode());
        assertEquals("arc:else can not be used here.\n File: " + new File("scripts/page.rsb").getPath() + "\n Line: 2", ex.getMessage());
        assertEquals(new File("scripts/page.rsb").getPath(), ex.file);
        assertEquals(2, ex.line);

        TagNode ifTag = new TagNode("rsb:if", null);
        ifTag.handler = new IfNode(ifTag);
        TagNode withAttr = new TagNode("rsb:else", ifTag);
        // Any attribute on an else is rejected.
        withAttr.attributes.put("x", "1");
        assertEquals("rsb:else should not have any attributes.",
                assertThrows(LocatedException.class, () -> new ElseNode(withAttr)).getMessage());
    }

    @Test
    void formattersOnValidInput() throws Exception {
        assertEquals("65", eval(new AsciiFunction(), "A"));
        // An empty string gives 0.
        assertEquals("0", eval(new AsciiFunction(), ""));
        assertEquals("1.0", eval(new CosineFunction(), "0"));
        assertEquals("0.0", eval(new SinFunction(), "0"));
        double r = Double.parseDouble(eval(new RandFunction(), "7"));
        // The same seed, 7, gives the same value, and that value lies in [0, 1).
        assertEquals(eval(new RandFunction(), "7"), String.valueOf(r));
        assertTrue(r >= 0 && r < 1);
        // An empty first argument falls back to the second.
        assertEquals("b", eval(new IsNullFunction(), "", "b"));
        assertEquals("a", eval(new IsNullFunction(), "a", "b"));
        assertEquals("-1.5", eval(new MinFunction(), "5", "-1.5", "3"));
        // The space is encoded as _x0020_, as commas were encoded as _x002C_ in the script test.
        assertEquals("a_x0020_b", eval(new IdentifierTranslator(), "a b"));
        // Gives the weekday name of a date, parsed with a default pattern or the one given as the
        // second argument.
        assertEquals("Monday", eval(new ExceptionMessageResolver(), "2024-01-01"));
        assertEquals("Sunday", eval(new ExceptionMessageResolver(), "07.01.2024", "dd.MM.yyyy"));
    }

    @Test
    void formatterArgumentErrors() {
        // With no argument the message asks for one, and the code is the function's name in upper
        // case.
        FunctionException e = assertThrows(FunctionException.class, () -> eval(new CosineFunction()));
        assertEquals("COS", e.getCode());
        assertEquals("You must set one parameter.", e.getMessage());
        e = assertThrows(FunctionException.class, () -> eval(new CosineFunction(), "x1"));
        assertEquals("COS", e.getCode());
        assertTrue(e.getMessage().contains("x1"));
        assertEquals("SIN", assertThrows(FunctionException.class, () -> eval(new SinFunction(), "1", "2")).getCode());
        assertEquals("SIN", assertThrows(FunctionException.class, () -> eval(new SinFunction(), "one")).getCode());
        assertEquals("RAND", assertThrows(FunctionException.class, () -> eval(new RandFunction(), "1.5")).getCode());
        // isnull keeps its lower-case code, and ExceptionMessageResolver uses its class name.
        assertEquals("isnull", assertThrows(FunctionException.class, () -> eval(new IsNullFunction(), "a")).getCode());
        assertEquals("ExceptionMessageResolver",
                assertThrows(FunctionException.class, () -> eval(new ExceptionMessageResolver(), "not a date")).getCode());
    }
}
