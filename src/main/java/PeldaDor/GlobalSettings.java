package PeldaDor;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ThreadFactory;

/**
 * Settings and constants shared by the whole process.
 */
public class GlobalSettings {

    public static final byte[] EMPTY_BYTES = new byte[0];

    /** Factory for the threads the library starts; null uses the default. */
    public static ThreadFactory threadFactory = null;

    /** Whether the deprecated ISO10126 padding may still be used. */
    public static boolean allowDeprecatedPadding = false;

    private static final Map<ConfigOption, Object> options = new EnumMap<>(ConfigOption.class);

    /**
     * Returns the process-wide value of the option, or null when it is not set.
     */
    public static Object get(ConfigOption option) {
        synchronized (options) {
            return options.get(option);
        }
    }
}
