package PeldaDor;

/**
 * Converts function arguments to the type a function needs; a null argument gives the default.
 */
public class ValueConverter {

    public static String convert(Object value, String dflt) {
        return value == null ? dflt : value.toString();
    }

    /** A number's int value, or the text parsed as an int. */
    public static int convert(Object value, int dflt) {
        if (value == null)
            return dflt;
        if (value instanceof Number)
            return ((Number) value).intValue();
        return Integer.parseInt(value.toString().trim());
    }

    public static String asString(Object value, String dflt) {
        return convert(value, dflt);
    }

    public static int asInt(Object value, int dflt) {
        return convert(value, dflt);
    }

    /** A number's double value, or the text parsed as a double. */
    public static double toDouble(Object value, double dflt) {
        if (value == null)
            return dflt;
        if (value instanceof Number)
            return ((Number) value).doubleValue();
        return Double.parseDouble(value.toString().trim());
    }
}
