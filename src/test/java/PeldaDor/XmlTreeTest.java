/*
 * Checks DocumentNode trees built by hand: path selection with 1-based indexes, last() and
 * last()-1, attribute predicates whose prefixes resolve through the parent's namespace bindings,
 * the steps next(), prev() and .., and edits that must keep parent links and child lists in step.
 * JUnit creates a new instance for each test method, so each test starts from the fresh four-node
 * tree set up in the constructor, and one test's edits never reach another.
 */
package PeldaDor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Vector;
import org.junit.jupiter.api.Test;

class XmlTreeTest {

    private static DocumentNode node(String prefix, String name, String uri, Attribute... attrs) {
        // Each node starts with empty text, its own attribute list and an empty child list.
        return new DocumentNode(null, prefix, name, "", uri, new Vector(Arrays.asList(attrs)), new Vector(), 0, 0);
    }

    /** <order xmlns:p="urn:x"><item id="1"/><item p:id="2"/><p:note>hi</p:note></order> */
    private final DocumentNode order = node("", "order", "");
    private final DocumentNode item1 = node("", "item", "", new Attribute("", "id", "1"));
    private final DocumentNode item2 = node("", "item", "", new Attribute("p", "id", "2"));
    private final DocumentNode note = node("p", "note", "urn:x");

    XmlTreeTest() {
        // The p binding sits on order, so p:id on item2 and p:note resolve to urn:x.
        order.namespaces.add(new NamespaceBinding("p", "urn:x"));
        order.appendChild(item1);
        order.appendChild(item2);
        order.appendChild(note);
        note.setText("hi");
    }

    @Test
    void selectsByPathAndEdits() throws Exception {
        assertSame(item2, order.select("item[2]"));
        assertSame(item2, order.select("item[@p:id='2']"));
        // q is bound nowhere, so the predicate matches nothing and select returns null.
        assertNull(order.select("item[@q:id='2']"));
        assertSame(item2, order.select("item[last()]"));
        assertSame(item1, order.select("item[last()-1]"));
        assertSame(note, order.select("p:note"));
        assertNull(order.select("q:note"));
        assertSame(item2, item1.select("next()"));
        assertSame(note, item1.select("../p:note"));
        assertEquals("urn:x", note.resolvePrefix("p"));
        // The path is built from local names only, so the p prefix is dropped.
        assertEquals("/order/note", note.getPath());
        assertEquals("1", item1.getAttributeValue("id"));
        assertEquals("hi", note.getText());

        // The predicate matches item1 only, which leaves item2 as the first item.
        order.removeChildByName("item[@id='1']");
        assertEquals(2, order.getChildCount());
        assertSame(item2, order.select("item"));
    }

    @Test
    void editsKeepParentAndChildListInStep() {
        assertEquals(3, order.getChildren().size());
        DocumentNode item3 = node("", "item", "");
        // item3 lands right after item2 and before note, so it is the third item.
        item2.insertAfter(item3);
        assertEquals(4, order.getChildren().size());
        assertSame(item3, order.select("item[3]"));

        DocumentNode inserted = node("", "item", "");
        order.insertChildAt(inserted, 0);
        assertEquals("/order/item", inserted.getPath());
        order.removeChild(inserted);
        assertEquals(4, order.getChildCount());
    }

    @Test
    void removedChildKeepsNoLinks() throws Exception {
        order.removeChild(item2);
        assertNull(item2.getParent());
        assertNull(item2.select("prev()"));
        assertNull(item2.select("next()"));
        // Removing a node that is already detached changes nothing.
        order.removeChild(item2);
        assertEquals(2, order.getChildCount());
        assertSame(note, item1.select("next()"));
    }

    @Test
    void emptyValuesMissingPathsAndNegativeIndexes() {
        DocumentNode empty = node("", "item", "", new Attribute("", "id", ""));
        order.appendChild(empty);
        assertSame(empty, order.select("item[@id='']"));
        assertSame(empty, order.select("item[@id=\"\"]"));
        order.removeChildByName("item[@id='9']");
        assertEquals(4, order.getChildCount());
        // A negative index gives null from childAt and leaves removeChildAt with no effect.
        assertNull(order.childAt(-1));
        order.removeChildAt(-1);
        assertSame(item1, order.childAt(0));
        assertEquals(4, order.getChildCount());
    }

    @Test
    void cloneEditsLeaveTheOriginal() throws Exception {
        // A clone is independent in both directions: edits to the copy leave note unchanged, and
        // renaming note leaves an earlier copy unchanged.
        DocumentNode copy = (DocumentNode) note.clone();
        copy.setNodeName("copy");
        copy.appendText("!");
        assertEquals("note", note.getNodeName());
        assertEquals("hi", note.getText());
        copy = (DocumentNode) note.clone();
        note.setNodeName("memo");
        assertEquals("note", copy.getNodeName());
    }

    @Test
    void attributePredicateStripsAnOpeningQuote() {
        // A value with only an opening quote still matches id 1.
        assertSame(item1, order.select("item[@id='1]"));
    }
}
