package PeldaDor;

import java.io.StringReader;
import java.util.Vector;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A part of an RNIF message, loaded from its XML text into a DocumentNode tree. Fields are
 * addressed by paths such as "Preamble/standardVersion/VersionIdentifier"; a field's value is the
 * text of its node.
 */
public abstract class RnifElement {

    protected final Object lock = new Object();
    private final RnifElement parent;
    private final Object source;
    private DocumentNode document = new DocumentNode();
    private DocumentNode field;
    private boolean dirty;

    protected RnifElement(RnifElement parent, Object source) {
        this.parent = parent;
        this.source = source;
    }

    /**
     * Drops the loaded tree and the selected field.
     */
    protected void reset() throws ComponentException {
        document = new DocumentNode();
        field = null;
    }

    protected void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Parses text as XML; each element becomes a DocumentNode under the document node.
     */
    protected void load(String text) throws ComponentException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(new InputSource(new StringReader(text)), new DefaultHandler() {
                DocumentNode node = document;
                Vector namespaces = new Vector();

                @Override
                public void startPrefixMapping(String prefix, String uri) {
                    namespaces.add(new NamespaceBinding(prefix, uri));
                }

                @Override
                public void startElement(String uri, String localName, String qName, Attributes atts) {
                    Vector attributes = new Vector();
                    for (int i = 0; i < atts.getLength(); i++)
                        attributes.add(new Attribute(prefixOf(atts.getQName(i)), atts.getLocalName(i), atts.getValue(i)));
                    DocumentNode child = new DocumentNode(node, prefixOf(qName), localName, "", uri, attributes, namespaces, 0, 0);
                    node.appendChild(child);
                    node = child;
                    namespaces = new Vector();
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    node = node.getParent();
                }

                @Override
                public void characters(char[] ch, int start, int length) {
                    node.appendText(new String(ch, start, length));
                }
            });
        } catch (Exception e) {
            throw new ComponentException(3001, "Invalid XML: " + e.getMessage());
        }
    }

    private static String prefixOf(String qName) {
        int colon = qName.indexOf(':');
        return colon < 0 ? "" : qName.substring(0, colon);
    }

    /**
     * Marks the loaded value as taken in.
     */
    protected void process() throws ComponentException {
        dirty = false;
    }

    protected boolean hasField(String name) throws ComponentException {
        return document.select(name) != null;
    }

    /**
     * Makes the named field the one getFieldValue reads.
     */
    protected void selectField(String name) throws ComponentException {
        field = document.select(name);
    }

    protected String getFieldValue() throws ComponentException {
        return field.getText();
    }
}
