package PeldaDor;

/**
 * Checks of how the engine is set up and used; a failed check is a programming error.
 */
public class Requirements {

    public static void check(boolean condition, String message) {
        if (!condition)
            throw new IllegalStateException(message);
    }
}
