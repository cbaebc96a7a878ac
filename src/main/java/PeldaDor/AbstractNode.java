package PeldaDor;

/**
 * Base of the document nodes (DocumentNode, MimeAttachment, NamedValuePair).
 */
public abstract class AbstractNode implements Cloneable {

    /** Content of a node that has none. */
    static final byte[] DEFAULT_CONTENT = new byte[0];

    /**
     * The node's charset, or null when it names none.
     */
    public String getCharset() {
        return null;
    }
}
