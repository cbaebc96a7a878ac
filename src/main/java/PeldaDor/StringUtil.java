package PeldaDor;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * String helpers. Names of tables, columns, procedures and options are compared without regard to
 * case; the several name-comparing members all do that one comparison.
 */
public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s);
    }

    /** True for null, empty or white space only. */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** Case-insensitive equality; two nulls are equal. */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean isSameName(String a, String b) {
        return equalsIgnoreCase(a, b);
    }

    public static boolean equalsName(String a, String b) {
        return equalsIgnoreCase(a, b);
    }

    public static boolean namesEqual(String a, String b) {
        return equalsIgnoreCase(a, b);
    }

    public static boolean areEqual(String a, String b) {
        return equalsIgnoreCase(a, b);
    }

    public static boolean textEquals(String a, String b) {
        return equalsIgnoreCase(a, b);
    }

    public static boolean sameText(String a, String b) {
        return equalsIgnoreCase(a, b);
    }

    public static boolean matchesIdentifier(String a, String b) {
        return equalsIgnoreCase(a, b);
    }

    public static boolean matchesIgnoreCase(String s, String other, boolean ignoreCase) {
        return s != null && (ignoreCase ? s.equalsIgnoreCase(other) : s.equals(other));
    }

    public static boolean endsWith(String s, String suffix, boolean ignoreCase) {
        return s != null && s.length() >= suffix.length()
                && s.regionMatches(ignoreCase, s.length() - suffix.length(), suffix, 0, suffix.length());
    }

    /**
     * Compares a from offset aFrom with b from offset bFrom to their ends, ignoring case. Offsets
     * skip a name's prefix character such as '@' or '?'.
     */
    public static boolean regionMatches(String a, int aFrom, String b, int bFrom) {
        if (a == null || b == null || a.length() < aFrom || b.length() < bFrom)
            return false;
        int len = a.length() - aFrom;
        return len == b.length() - bFrom && a.regionMatches(true, aFrom, b, bFrom, len);
    }

    public static boolean containsIgnoreCase(String[] list, String s) {
        return indexOfIgnoreCase(list, s) > -1;
    }

    /** Whether text holds part anywhere, ignoring case. */
    public static boolean containsIgnoreCase(String text, String part) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    public static int indexOf(String[] list, String s) {
        for (int i = 0; list != null && i < list.length; i++)
            if (s.equals(list[i]))
                return i;
        return -1;
    }

    public static int indexOfIgnoreCase(String[] list, String s) {
        for (int i = 0; list != null && i < list.length; i++)
            if (s.equalsIgnoreCase(list[i]))
                return i;
        return -1;
    }

    /** The form under which names are kept as keys, so names differing in case meet. */
    public static String normalizeName(String name) {
        return name == null ? null : name.toUpperCase(Locale.ROOT);
    }

    /** An unquoted identifier as PostgreSQL folds it, to lower case. */
    public static String foldCase(String name) {
        return name == null ? null : name.toLowerCase(Locale.ROOT);
    }

    /** The text in double quotes, inner quotes doubled. */
    public static String quoteText(String text) {
        return "\"" + text.replace("\"", "\"\"") + "\"";
    }

    /** The text as an identifier: characters that may not stand in one are encoded. */
    public static String transform(String text) {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            sb.append(isIdentifierChar(c) ? String.valueOf(c) : encodeChar(c));
        }
        return sb.toString();
    }

    public static boolean isIdentifierChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    /** A character as "_xHHHH_", its code in four hex digits. */
    public static String encodeChar(int c) {
        return String.format("_x%04X_", c);
    }

    /** The message of an error, or its class name when it has none. */
    public static String getMessage(Throwable ex) {
        String msg = ex.getMessage();
        return msg != null ? msg : ex.getClass().getName();
    }

    public static String getErrorMessage(Throwable ex) {
        return getMessage(ex);
    }

    public static String toMessage(Throwable ex) {
        return getMessage(ex);
    }

    public static String format(String message, Object[] args) {
        return MessageFormatter.format(message, args);
    }

    /** Splits at each separator (no pattern); with trim, the parts are trimmed. */
    public static String[] split(String s, boolean trim, String separator) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        int end;
        while ((end = s.indexOf(separator, start)) > -1) {
            parts.add(s.substring(start, end));
            start = end + separator.length();
        }
        parts.add(s.substring(start));
        if (trim)
            parts.replaceAll(String::trim);
        return parts.toArray(new String[0]);
    }

    public static String[] split(String s, char separator) {
        return split(s, false, String.valueOf(separator));
    }

    public static String join(String separator, String[] parts) {
        return String.join(separator, parts);
    }

    /** "true" or "false" in any case; anything else gives the default. */
    public static boolean toBoolean(String s, boolean dflt) {
        if (s != null && s.trim().equalsIgnoreCase("true"))
            return true;
        if (s != null && s.trim().equalsIgnoreCase("false"))
            return false;
        return dflt;
    }

    public static boolean parseBoolean(String s, boolean dflt) {
        return toBoolean(s, dflt);
    }

    public static int parseInt(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    public static long parseLong(String s, long dflt) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    /** Digits only, after an optional minus sign. */
    public static boolean isNumeric(String s) {
        if (s == null)
            return false;
        int start = s.startsWith("-") ? 1 : 0;
        if (s.length() == start)
            return false;
        for (int i = start; i < s.length(); i++)
            if (!Character.isDigit(s.charAt(i)))
                return false;
        return true;
    }

    public static String replace(String s, String from, String to) {
        return s.replace(from, to);
    }

    public static String valueOf(int i) {
        return String.valueOf(i);
    }

    public static String defaultIfEmpty(String s, String dflt) {
        return isEmpty(s) ? dflt : s;
    }

    public static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String escapeHtml(String s) {
        if (s == null)
            return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** A LIKE pattern as a wildcard pattern: '%' becomes '*' and '_' becomes '?'. */
    public static String toLikePattern(String like) {
        return like.replace('%', '*').replace('_', '?');
    }

    /**
     * A LIKE pattern with its ESCAPE character (or null) as a wildcard pattern: '%' becomes '*', '_'
     * becomes '?', and the character after the escape and the wildcard's own special characters
     * stand for themselves.
     */
    public static String toLikePattern(String like, String escape) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < like.length(); i++) {
            char c = like.charAt(i);
            if (escape != null && escape.length() == 1 && c == escape.charAt(0) && i + 1 < like.length())
                sb.append('\\').append(like.charAt(++i));
            else if (c == '%' || c == '_')
                sb.append(c == '%' ? '*' : '?');
            else
                sb.append("*?[\\".indexOf(c) >= 0 ? "\\" : "").append(c);
        }
        return sb.toString();
    }

    /** Name of a day, 0 for Monday to 6 for Sunday. */
    public static String dayName(int day) {
        return DayOfWeek.of(day + 1).getDisplayName(TextStyle.FULL, Locale.ENGLISH);
    }

    /** Name under which an object reports errors: its class name. */
    public static String nameOf(Object o) {
        return o.getClass().getSimpleName();
    }

    /**
     * Parses text with the SimpleDateFormat pattern format, or as TimestampValue.parse does when
     * format is empty. Empty text gives dflt.
     */
    public static TimestampValue parseDateTime(String text, TimestampValue dflt, String format) throws Exception {
        if (isBlank(text))
            return dflt;
        if (isEmpty(format))
            return TimestampValue.parse(text);
        return new TimestampValue(new SimpleDateFormat(format).parse(text.trim()).getTime());
    }

    public static void wakeAll(Object lock) {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /** Waits up to ms milliseconds on lock; an interrupt ends the wait and stays set. */
    public static void waitFor(Object lock, int ms) {
        synchronized (lock) {
            try {
                lock.wait(ms);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
