package PeldaDor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Settings given to a security provider, one "Name=Value" a line; a line with a name alone asks
 * for the setting's value. initialized tells that the provider was set up before.
 */
class SecurityOptions {

    final Map<String, String> values = new LinkedHashMap<String, String>();

    boolean initialized;

    SecurityOptions(String text) {
        for (String line : text.split("\r?\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            } else if (!line.isBlank()) {
                values.put(line.trim(), null);
            }
        }
    }

    boolean isInitialized() {
        return initialized;
    }

    boolean hasOption(String name) {
        return values.containsKey(name);
    }

    /**
     * Stores the values set into settings and returns the values asked for, one a line.
     */
    String applyTo(Map<String, String> settings) {
        StringBuilder answer = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (e.getValue() != null) {
                settings.put(e.getKey(), e.getValue());
            } else {
                answer.append(answer.length() > 0 ? "\n" : "").append(settings.getOrDefault(e.getKey(), ""));
            }
        }
        return answer.toString();
    }
}
