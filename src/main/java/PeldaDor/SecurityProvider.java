package PeldaDor;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the security providers: keeps the settings that configure is given.
 */
class SecurityProvider {

    final Map<String, String> settings = new HashMap<String, String>();

    SecurityProvider(Object owner, Object handle) {
    }

    /**
     * Applies the settings and returns the values asked for.
     */
    protected String configure(SecurityOptions options) throws ComponentException {
        return options.applyTo(settings);
    }
}
