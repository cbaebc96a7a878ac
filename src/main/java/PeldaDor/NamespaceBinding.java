package PeldaDor;

/**
 * A namespace declared on a DocumentNode: prefix bound to URI.
 */
public class NamespaceBinding {

    private final String prefix;
    private final String uri;

    public NamespaceBinding(String prefix, String uri) {
        this.prefix = prefix;
        this.uri = uri;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getUri() {
        return uri;
    }
}
