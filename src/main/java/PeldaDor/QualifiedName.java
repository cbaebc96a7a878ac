package PeldaDor;

/**
 * Name parts of an XML node, shared between DocumentNodes until one of them changes it.
 */
class QualifiedName {

    String baseUri = "";
    String namespaceUri = "";
    String prefix = "";
    String nodeName = "";

    QualifiedName() {
    }

    QualifiedName(String baseUri, String namespaceUri, String prefix, String nodeName) {
        this.baseUri = baseUri;
        this.namespaceUri = namespaceUri;
        this.prefix = prefix;
        this.nodeName = nodeName;
    }

    /**
     * Copies other; a null other gives an empty name.
     */
    QualifiedName(QualifiedName other) {
        if (other != null) {
            baseUri = other.baseUri;
            namespaceUri = other.namespaceUri;
            prefix = other.prefix;
            nodeName = other.nodeName;
        }
    }

    void setName(String name) {
        nodeName = name;
    }

    /**
     * True for the local name, for "prefix:name", and for the namespace URI and the name joined by
     * "/" (the form DocumentNode.navigateStep makes of "prefix:name").
     */
    boolean matches(String name) {
        if (name.equals(nodeName) || name.equals(prefix + ":" + nodeName))
            return true;
        String uri = namespaceUri.endsWith("/") ? namespaceUri : namespaceUri + "/";
        return namespaceUri.length() > 0 && name.equals(uri + nodeName);
    }
}
