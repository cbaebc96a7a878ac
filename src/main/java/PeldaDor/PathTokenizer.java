package PeldaDor;

/**
 * Splits a path at any of the delimiter characters. Empty tokens, as in "a//b" or a leading "/",
 * are returned unless setSkipEmpty(true) was called.
 */
public class PathTokenizer {

    private final String path;
    private final String delim;
    private boolean skipEmpty;
    private int pos;

    public PathTokenizer(String path, String delim) {
        this.path = path;
        this.delim = delim;
    }

    public void setSkipEmpty(boolean skipEmpty) {
        this.skipEmpty = skipEmpty;
    }

    public boolean hasMoreTokens() {
        skipDelimiters();
        return skipEmpty ? pos < path.length() : pos <= path.length();
    }

    public String nextToken() {
        skipDelimiters();
        int end = pos;
        while (end < path.length() && delim.indexOf(path.charAt(end)) < 0)
            end++;
        String token = path.substring(pos, end);
        pos = end + 1;
        return token;
    }

    private void skipDelimiters() {
        if (skipEmpty)
            while (pos < path.length() && delim.indexOf(path.charAt(pos)) >= 0)
                pos++;
    }
}
