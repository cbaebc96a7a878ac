package PeldaDor;

import java.util.Vector;

/**
 * A parameter of a MIME header value, such as charset in "text/plain; charset=utf-8".
 */
class HeaderParameter {

    private final String name;
    private final String value;

    private HeaderParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Parses the "; name=value" parts after the header's main value. Values may be quoted;
     * parts without "=" are skipped.
     */
    static Vector<HeaderParameter> parse(String header) {
        Vector<HeaderParameter> params = new Vector<HeaderParameter>();
        String[] parts = header.split(";");
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq < 0)
                continue;
            String value = parts[i].substring(eq + 1).trim();
            if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
                value = value.substring(1, value.length() - 1);
            params.add(new HeaderParameter(parts[i].substring(0, eq).trim(), value));
        }
        return params;
    }

    /**
     * Parameter names are case-insensitive.
     */
    boolean hasName(String name) {
        return this.name.equalsIgnoreCase(name);
    }

    String getValue() {
        return value;
    }
}
