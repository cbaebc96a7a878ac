package PeldaDor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class ScriptEngineTest {
    private static String eval(ExpressionFunction f, String... args) throws FunctionException {
        return f.evaluate(args, new String[args.length]);
    }

    @Test
    void elseRunsItsChildrenInsideIfOrChoose() throws Exception {
        List<String> ran = new ArrayList<>();
        TagNode ifTag = new TagNode("rsb:if", null);
        ifTag.handler = new IfNode();
        TagNode elseTag = new TagNode("rsb:else", ifTag);
        new TagNode("rsb:set", elseTag).handler = (Visitable) e -> ran.add("a");
        new TagNode("text", elseTag);
        new TagNode("rsb:set", elseTag).handler = (Visitable) e -> ran.add("b");
        ElseNode node = new ElseNode(elseTag);
        assertEquals("rsb:else", node.getLabel());
        BeforeEvent ev = new BeforeEvent(new EventData(), null);
        node.accept(ev);
        assertEquals(List.of("a", "b"), ran);
        assertTrue(ev.running.isEmpty());

        TagNode choose = new TagNode("api:choose", null);
        choose.handler = new ChooseNode();
        TagNode elseInChoose = new TagNode("api:else", choose);
        FunctionException boom = new FunctionException("rsb:x", "boom");
        new TagNode("rsb:x", elseInChoose).handler = (Visitable) e -> { throw boom; };
        ElseNode failing = new ElseNode(elseInChoose);
        assertSame(boom, assertThrows(FunctionException.class, () -> failing.accept(ev)));
        assertSame(boom, ev.failure);
        assertSame(failing, ev.failedTag);
        assertTrue(ev.running.isEmpty());
    }

    @Test
    void misplacedElseIsAScriptErrorWithFileAndLine() {
        TagNode set = new TagNode("rsb:set", null);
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
        ifTag.handler = new IfNode();
        TagNode withAttr = new TagNode("rsb:else", ifTag);
        withAttr.attributes.put("x", "1");
        assertEquals("rsb:else should not have any attributes.",
                assertThrows(LocatedException.class, () -> new ElseNode(withAttr)).getMessage());
        assertThrows(LocatedException.class, () -> new ElseNode(new TagNode("rsb:else", null)));
    }

    @Test
    void formattersOnValidInput() throws Exception {
        assertEquals("65", eval(new AsciiFunction(), "A"));
        assertEquals("0", eval(new AsciiFunction(), ""));
        assertEquals("1.0", eval(new CosineFunction(), "0"));
        assertEquals("0.0", eval(new SinFunction(), "0"));
        double r = Double.parseDouble(eval(new RandFunction(), "7"));
        assertEquals(eval(new RandFunction(), "7"), String.valueOf(r));
        assertTrue(r >= 0 && r < 1);
        assertEquals("b", eval(new IsNullFunction(), "", "b"));
        assertEquals("a", eval(new IsNullFunction(), "a", "b"));
        assertEquals("-1.5", eval(new MinFunction(), "5", "-1.5", "3"));
        assertEquals("a_x0020_b", eval(new IdentifierTranslator(), "a b"));
        assertEquals("Monday", eval(new ExceptionMessageResolver(), "2024-01-01"));
        assertEquals("Sunday", eval(new ExceptionMessageResolver(), "07.01.2024", "dd.MM.yyyy"));
    }

    @Test
    void formatterArgumentErrors() {
        FunctionException e = assertThrows(FunctionException.class, () -> eval(new CosineFunction()));
        assertEquals("COS", e.getCode());
        assertEquals("You must set one parameter.", e.getMessage());
        e = assertThrows(FunctionException.class, () -> eval(new CosineFunction(), "x1"));
        assertEquals("COS", e.getCode());
        assertTrue(e.getMessage().contains("x1"));
        assertEquals("SIN", assertThrows(FunctionException.class, () -> eval(new SinFunction(), "1", "2")).getCode());
        assertEquals("SIN", assertThrows(FunctionException.class, () -> eval(new SinFunction(), "one")).getCode());
        assertEquals("RAND", assertThrows(FunctionException.class, () -> eval(new RandFunction(), "1.5")).getCode());
        assertEquals("isnull", assertThrows(FunctionException.class, () -> eval(new IsNullFunction(), "a")).getCode());
        assertEquals("ExceptionMessageResolver",
                assertThrows(FunctionException.class, () -> eval(new ExceptionMessageResolver(), "not a date")).getCode());
    }
}
