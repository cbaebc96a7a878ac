package PeldaDor;

import java.io.File;

/**
 * Helpers for the values that the script engine and the response writers handle.
 */
public class ValueUtils {

    /** The text escaped for XML: &amp;, &lt;, &gt;, quotes and apostrophes. */
    public static String escape(String s) {
        return StringUtil.escapeHtml(s);
    }

    /** Each of chars, and the escape character itself, preceded by the escape character. */
    public static String escape(String s, char[] chars, char escapeChar) {
        if (s == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean special = c == escapeChar;
            for (char x : chars)
                special |= c == x;
            if (special)
                sb.append(escapeChar);
            sb.append(c);
        }
        return sb.toString();
    }

    public static boolean isEmpty(String s) {
        return StringUtil.isEmpty(s);
    }

    public static boolean isEmptyValue(String s) {
        return StringUtil.isEmpty(s);
    }

    public static String nullIfEmpty(String s) {
        return StringUtil.isEmpty(s) ? null : s;
    }

    /**
     * Name and category of an item column: "rss:title" is column "title" of category "rss"; a name
     * without a prefix has no category. An empty name gives null.
     */
    public static ColumnMeta findColumnMeta(String columnName) {
        if (StringUtil.isEmpty(columnName))
            return null;
        int colon = columnName.indexOf(':');
        if (colon < 0)
            return new ColumnMeta(columnName, null);
        return new ColumnMeta(columnName.substring(colon + 1), columnName.substring(0, colon));
    }

    /** Whether the request flags, separated by commas, semicolons or spaces, hold flag. */
    public static boolean hasFlag(String flag, String params) {
        if (params == null)
            return false;
        for (String p : params.split("[,;\\s]+"))
            if (p.equalsIgnoreCase(flag))
                return true;
        return false;
    }

    /** The file's path, or "" for no file. */
    public static String getPathString(File file) {
        return file == null ? "" : file.getPath();
    }
}
