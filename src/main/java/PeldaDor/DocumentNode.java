/*
 * Holds one node of a document tree: a qualified name, attributes, namespace bindings, text and
 * source offsets. The node is linked to its parent and to both of its siblings, and the parent
 * holds the first and last child. The structural methods keep the parent's childCount and end
 * links in step and drop childCache, which getFilteredChildren rebuilds on demand. select and
 * navigateStep walk the tree one path token at a time, each step starting from the node the
 * previous step reached. The name is shared copy-on-write: ensurePayload copies it before any
 * change when ownsPayload is false.
 */
package PeldaDor;

import java.util.Vector;

public class DocumentNode extends AbstractNode {

    private DocumentNode parent;
    private DocumentNode prev;
    private DocumentNode next;
    private DocumentNode firstChild;
    private DocumentNode lastChild;
    Vector namespaces;
    Vector attributes;
    /**
     * Children as last built by getFilteredChildren; null means the vector must be rebuilt on the
     * next call.
     */
    Vector childCache;
    private StringBuilder text;
    int startOffset;
    int endOffset;
    int lineNumber;
    int columnNumber;
    private int childCount;
    /**
     * False while payload may be shared with another node; ensurePayload then copies it before any
     * change.
     */
    private boolean ownsPayload;
    private QualifiedName payload;

    public DocumentNode() {
        namespaces = new Vector();
        attributes = new Vector();
        payload = new QualifiedName();
        ownsPayload = true;
    }

    public DocumentNode(DocumentNode parent, String prefix, String nodeName, String baseUri, String namespaceUri, Vector attributes, Vector namespaces,
            int startOffset, int lineNumber) {
        this.parent = parent;
        payload = new QualifiedName(baseUri, namespaceUri, prefix, nodeName);
        ownsPayload = true;
        this.attributes = attributes;
        this.namespaces = namespaces;
        this.startOffset = startOffset;
        this.lineNumber = lineNumber;
    }

    /**
     * The payload is taken as given and marked unowned, so several nodes can share one
     * QualifiedName until one of them is renamed.
     */
    DocumentNode(DocumentNode parent, QualifiedName payload, Vector attributes, Vector namespaces, int startOffset, int lineNumber) {
        this.parent = parent;
        this.payload = payload;
        ownsPayload = false;
        this.attributes = attributes;
        this.namespaces = namespaces;
        this.startOffset = startOffset;
        this.lineNumber = lineNumber;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    /**
     * An absent attribute yields the empty string, which cannot be told apart from an attribute
     * whose value is empty.
     */
    public String getAttributeValue(String name) throws ComponentException {
        for (int i = 0; i < attributes.size(); ++i) {
            Attribute attr = (Attribute) attributes.elementAt(i);
            if (attr.getName().equals(name))
                return attr.getValue();
        }
        return "";
    }

    public String getNodeName() {
        return payload.nodeName;
    }

    public String getPrefix() {
        return payload.prefix;
    }

    public String getNamespaceUri() {
        return payload.namespaceUri;
    }

    public String getBaseUri() {
        return payload.baseUri;
    }

    public void setNodeName(String name) {
        ensurePayload().setName(name);
    }

    /**
     * Builds the path from the root down by recursion; a node b under a under root r gives /r/a/b.
     */
    public String getPath() {
        String ret = "";
        if (parent != null)
            ret = parent.getPath();
        return ret + "/" + getNodeName();
    }

    public int getChildCount() {
        return childCount;
    }

    public DocumentNode getFirstChild() {
        return firstChild;
    }

    public DocumentNode getNextSibling() {
        return next;
    }

    public DocumentNode getParent() {
        return parent;
    }

    /**
     * A shared payload is replaced by a private copy before the caller changes it, so renaming one
     * node never renames the others that share it.
     */
    QualifiedName ensurePayload() {
        if (this.payload == null || !this.ownsPayload) {
            this.payload = new QualifiedName(this.payload);
            this.ownsPayload = true;
        }
        return this.payload;
    }

    public int getNumChildren() {
        return childCount;
    }

    public Vector getChildren() {
        return getFilteredChildren(true);
    }

    /**
     * The cache is built once per structural change, using the flag of the first call; a later
     * call with the other flag gets the same vector until a change clears it. The vector itself is
     * returned, so every caller shares it. Since isElement returns true in this class, both flags
     * yield all children here.
     */
    public Vector getFilteredChildren(boolean excludeComments) {
        if (childCache == null) {
            childCache = new Vector(childCount);
            for (DocumentNode child = firstChild; child != null; child = child.next) {
                if (excludeComments) {
                    if (child.isElement())
                        childCache.add(child);
                    continue;
                }
                childCache.add(child);
            }

        }
        return childCache;
    }

    /**
     * Accepts either a prefix or a URI in this node's bindings, then asks each ancestor in turn;
     * the empty string means nothing was found.
     */
    public String resolvePrefix(String prefix) {
        for (int i = 0; i < namespaces.size(); i++) {
            NamespaceBinding ns = (NamespaceBinding) namespaces.get(i);
            if (ns.getPrefix().equals(prefix) || ns.getUri().equals(prefix))
                return ns.getUri();
        }

        return parent == null ? "" : parent.resolvePrefix(prefix);
    }

    /**
     * Empty tokens are skipped, so a leading, trailing or doubled slash adds no step: /a/b and a/b
     * reach the same node.
     */
    public DocumentNode select(String path) {
        PathTokenizer pt = new PathTokenizer(path, "/");
        pt.setSkipEmpty(true);
        return navigate(pt);
    }

    public DocumentNode navigate(PathTokenizer pt) {
        return navigate(pt, false);
    }

    public DocumentNode navigate(PathTokenizer pt, boolean restricted) {
        return navigateStep(pt, restricted, true, false);
    }

    /**
     * Handles one token and recurses into the reached node for the rest, returning null as soon as
     * a step finds nothing. With restricted set, the token is tested against this node itself
     * rather than its children, and the step stays on this node.
     */
    public DocumentNode navigateStep(PathTokenizer pt, boolean restricted, boolean resolvePrefixes, boolean excludeText) {
        DocumentNode target = null;
        String token = pt.nextToken();
        if (token.equals("."))
            target = this;
        else if (token.equals("..") || token.equals("Parent::") || token.equals("++"))
            target = parent;
        else if (token.equals("next()") || token.equals("following-sibling::*[1]"))
            target = next;
        else if (token.equals("prev()") || token.equals("preceding-sibling::*[1]"))
            target = prev;
        else if (token.equals("last()")) {
            // last() as a whole token moves to the last sibling of this node, not to its last
            // child.
            for (target = this; target.next != null; target = target.next)
                ;
        } else if (token.equals("child::*[1]") || token.equals("--"))
            target = firstChild;
        else {
            int index = 0;
            int count = 0;
            String predicate = "";
            int pos;
            // A bracketed predicate is split off the token, so a[2] gives the name a and the
            // predicate 2.
            if ((pos = token.indexOf("[")) > -1) {
                predicate = token.substring(pos + 1, token.indexOf("]", pos)).trim();
                token = token.substring(0, pos).trim();
            }
            int colonPos;
            // A prefixed name becomes the resolved URI plus the local name with a slash between:
            // x:item with x bound to urn:a becomes urn:a/item. An unbound prefix ends the walk
            // with null.
            if (resolvePrefixes && (colonPos = token.indexOf(":")) != -1) {
                String uri = resolvePrefix(token.substring(0, colonPos).trim());
                if (uri.length() == 0)
                    return null;
                if (!uri.endsWith("/"))
                    uri = uri + "/";
                token = uri + token.substring(colonPos + 1).trim();
            }
            if (restricted && token.length() > 0 && !matchesName(token))
                return null;
            // Numeric predicates count from 1. When there are no children, only restricted mode
            // reaches here, and [1] is then the only index that keeps this node.
            if (predicate.length() > 0 && (firstChild != null || restricted)) {
                if (isDigits(predicate)) {
                    index = parseIndex(predicate);
                    if (firstChild == null && restricted) {
                        if (index != 1)
                            return null;
                    } else {
                        // The bound is childCount over all children, so an index past the matching
                        // names leaves the loop below with target null; for example, b[3] when
                        // only two b children exist.
                        if (index < 1 || index > childCount)
                            return null;
                        if (!restricted) {
                            if (token.length() != 0) {
                                for (target = firstChild; target != null; target = target.next) {
                                    if (excludeText && !target.isElement())
                                        continue;
                                    if (target.matchesName(token))
                                        index--;
                                    if (index == 0)
                                        break;
                                }

                            } else {
                                // With an empty name the predicate picks by position among
                                // getFilteredChildren, so [2] gives the second child.
                                target = (DocumentNode) getFilteredChildren(excludeText).get(index - 1);
                            }
                        } else if (index != 1) {
                            return null;
                        }
                    }
                } else if (predicate.startsWith("@")) {
                    String attrName = "";
                    String attrValue = "";
                    int eq;
                    int end;
                    // Accepts @name=value with the value optionally quoted; @name alone leaves the
                    // value empty, so it matches only an attribute whose value is the empty
                    // string.
                    if ((eq = predicate.indexOf("=", 1)) > 1) {
                        attrName = predicate.substring(1, eq).trim();
                        int start = eq + 1;
                        end = predicate.length() - 1;
                        char startChar = predicate.charAt(start);
                        char endChar;
                        // strip surrounding quotes from the attribute value; '' and "" leave it empty
                        if (startChar == '"' || startChar == '\'')
                            for (; start <= end && predicate.charAt(start) == startChar; start++)
                                ;
                        if ((endChar = predicate.charAt(end)) == '"' || endChar == '\'')
                            for (; end >= start && predicate.charAt(end) == endChar; end--)
                                ;
                        attrValue = predicate.substring(start, end + 1).trim();
                    } else {
                        attrName = predicate.substring(1).trim();
                    }
                    // Picks the first child with both the name and the attribute; in restricted
                    // mode the attribute is tested on this node instead.
                    if (!restricted) {
                        for (target = firstChild; target != null; target = target.next)
                            if (target.matchesName(token) && target.hasAttribute(attrName, attrValue))
                                break;

                    } else if (!hasAttribute(attrName, attrValue)) {
                        return null;
                    }
                } else if (predicate.startsWith("last()")) {
                    index = 0;
                    int negPos;
                    // last() alone takes the last matching child, and last()-n skips n matches
                    // counting back, so b[last()-1] is the second-to-last b child. A non-numeric n
                    // ends the walk with null.
                    if ((negPos = predicate.indexOf("-")) > -1) {
                        String sindex = predicate.substring(negPos + 1).trim();
                        if (!isDigits(sindex))
                            return null;
                        index = parseIndex(sindex);
                    }
                    for (target = lastChild; target != null; target = target.prev)
                        if (target.matchesName(token)) {
                            if (index == 0)
                                break;
                            index--;
                        }

                } else {
                    // Any other predicate form yields null.
                    return null;
                }
            } else if (!restricted) {
                // A bare name picks the first child that matches it; * or an empty name takes the
                // first child.
                for (target = firstChild; target != null && !target.matchesName(token); target = target.next)
                    ;
            }
        }
        // A restricted step only checks this node, so later tokens continue from here.
        if (restricted)
            target = this;
        if (pt.hasMoreTokens() && target != null)
            return target.navigateStep(pt, false, resolvePrefixes, excludeText);
        else
            return target;
    }

    /**
     * An empty name or * matches any node; any other name is compared by the payload.
     */
    public boolean matchesName(String name) {
        if (name.length() == 0 || name.equals("*"))
            return true;
        else
            return payload.matches(name);
    }

    /**
     * Also true for the empty string, for which parseIndex gives 0, so last()- with nothing after
     * the dash acts as last().
     */
    private static boolean isDigits(String s) {
        for (int i = 0; i < s.length(); i++)
            if (!Character.isDigit(s.charAt(i)))
                return false;

        return true;
    }

    private static int parseIndex(String s) {
        int index = 0;
        for (int i = 0; i < s.length(); i++)
            index = index * 10 + (s.charAt(i) - '0');

        return index;
    }

    /**
     * An optional prefix in attrName, as in p:id, must equal the attribute's prefix; without a
     * prefix, any prefix matches. The value must be exactly equal, case included.
     */
    public boolean hasAttribute(String attrName, String value) {
        String prefix = "";
        int pos = attrName.indexOf(":");
        if (pos >= 0) {
            prefix = attrName.substring(0, pos);
            attrName = attrName.substring(pos + 1);
        }
        for (int i = 0; i < attributes.size(); ++i) {
            Attribute attr = (Attribute) attributes.elementAt(i);
            if ((prefix.length() <= 0 || attr.getPrefix().equals(prefix)) && attr.getName().equals(attrName) && attr.getValue().equals(value))
                return true;
        }

        return false;
    }

    /**
     * Links newNode after this node among its siblings and keeps the parent's childCount and
     * lastChild in step.
     */
    public void insertAfter(DocumentNode newNode) {
        newNode.parent = parent;
        newNode.next = next;
        newNode.prev = this;
        next = newNode;
        if (newNode.next != null)
            newNode.next.prev = newNode;
        // The parent counts the new node, and if this node was the last child, the new one becomes
        // last. newNode's former links are overwritten without being unlinked from any earlier
        // place.
        if (parent != null) {
            parent.childCount++;
            if (parent.lastChild == this)
                parent.lastChild = newNode;
        }
        if (parent != null)
            parent.childCache = null;
    }

    /**
     * Appends through insertNode with the current last child as predecessor; with no children,
     * newNode becomes the only child.
     */
    public void appendChild(DocumentNode newNode) {
        newNode.parent = this;
        insertNode(lastChild, newNode);
    }

    /**
     * Inserts newNode after predecessor, or at the front when predecessor is null or the list is
     * empty; childCount is raised here for both paths.
     */
    private void insertNode(DocumentNode predecessor, DocumentNode newNode) {
        childCount++;
        if (firstChild == null || lastChild == null || predecessor == null) {
            prependChild(newNode);
        } else {
            DocumentNode nextOfPredecessor = predecessor.next;
            predecessor.next = newNode;
            newNode.prev = predecessor;
            newNode.next = nextOfPredecessor;
            if (nextOfPredecessor == null)
                lastChild = newNode;
            else
                nextOfPredecessor.prev = newNode;
            childCache = null;
        }
    }

    /**
     * Leaves childCount alone, since insertNode has already counted the node.
     */
    private void prependChild(DocumentNode newNode) {
        if (firstChild == null) {
            firstChild = newNode;
            lastChild = newNode;
            newNode.prev = null;
            newNode.next = null;
        } else {
            newNode.next = firstChild;
            firstChild.prev = newNode;
            firstChild = newNode;
        }
        childCache = null;
    }

    public void removeChildByName(String path) {
        DocumentNode c = select(path);
        if (c != null)
            removeChild(c);
    }

    /**
     * A node whose parent is not this one is ignored. The removed node's links are cleared so it
     * can be inserted again.
     */
    public void removeChild(DocumentNode c) {
        if (c.parent != this)
            return;
        childCount--;
        DocumentNode prev = c.prev;
        DocumentNode next = c.next;
        if (prev == null)
            firstChild = next;
        else
            prev.next = next;
        if (next == null)
            lastChild = prev;
        else
            next.prev = prev;
        c.parent = null;
        c.prev = null;
        c.next = null;
        childCache = null;
    }

    public void removeChildAt(int index) {
        DocumentNode c = childAt(index);
        if (c != null)
            removeChild(c);
        childCache = null;
    }

    /**
     * Only direct children are compared, so a string with slashes is matched as one name, not
     * walked as a path.
     */
    public DocumentNode findChild(String nodeNameOrPath) {
        DocumentNode c = firstChild;
        while (c != null) {
            if (c.matchesName(nodeNameOrPath))
                return c;
            c = c.next;
        }
        return null;
    }

    /**
     * 0-based. Returns null when the index runs past the last child or is negative.
     */
    public DocumentNode childAt(int index) {
        DocumentNode c = index < 0 ? null : firstChild;
        for (; index-- > 0 && c != null; c = c.next)
            ;
        return c;
    }

    /**
     * Inserts newNode after the child at index instead of in its place: with children a, b, c and
     * index 1, the order becomes a, b, new, c. A negative or too-large index puts newNode first,
     * and no child is removed.
     */
    public void replaceChildAt(DocumentNode newNode, int index) {
        newNode.parent = this;
        insertNode(childAt(index), newNode);
    }

    public void insertChildAt(DocumentNode newNode, int index) {
        replaceChildAt(newNode, index);
    }

    /**
     * Only the children's parent links are cleared; their sibling links stay as they were.
     */
    public void clearChildren() {
        for (DocumentNode c = firstChild; c != null; c = c.next)
            c.parent = null;

        firstChild = null;
        lastChild = null;
        childCache = null;
        childCount = 0;
    }

    public String getText() {
        return text == null ? "" : text.toString();
    }

    /**
     * Null or empty text is stored as null, which getText reports as the empty string; otherwise
     * the existing builder is reused.
     */
    public void setText(String text) {
        if (text == null || text.length() == 0) {
            this.text = null;
        } else {
            if (this.text == null)
                this.text = new StringBuilder();
            else
                this.text.setLength(0);
            this.text.append(text);
        }
    }

    public void appendText(String text) {
        if (this.text == null)
            this.text = new StringBuilder();
        this.text.append(text);
    }

    /**
     * Marks both this node and the copy as not owning the payload, so whichever is renamed first
     * copies it through ensurePayload; the text builder is copied so that later appends stay
     * separate.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DocumentNode copy = (DocumentNode) super.clone();
        ownsPayload = copy.ownsPayload = false;
        if (text != null)
            copy.text = new StringBuilder(text);
        return copy;
    }

    public boolean isElement() {
        return true;
    }
}
