package PeldaDor;

/**
 * Thrown when a required argument is null; the message names it.
 */
public class NullArgumentException extends IllegalArgumentException {

    public NullArgumentException(String argumentName) {
        super("Argument cannot be null (" + argumentName + ").");
    }
}
