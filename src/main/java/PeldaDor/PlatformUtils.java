package PeldaDor;

import java.io.File;

/**
 * Facts about the platform the driver runs on.
 */
public class PlatformUtils {

    /** "Windows", "Mac" or "Unix" (any other system), or null when the OS name can't be read. */
    public static String getOsName() {
        String os = getProperty("os.name", null);
        if (os == null)
            return null;
        if (os.startsWith("Windows"))
            return "Windows";
        if (os.startsWith("Mac"))
            return "Mac";
        return "Unix";
    }

    /** A system property, or dflt when it is unset or can't be read. */
    public static String getProperty(String name, String dflt) {
        try {
            return System.getProperty(name, dflt);
        } catch (SecurityException e) {
            return dflt;
        }
    }

    public static boolean isEmpty(String s) {
        return StringUtil.isEmpty(s);
    }

    /** The path with '/' and '\' both turned into this system's separator. */
    public static String normalizePath(String path) {
        return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    }
}
