package PeldaDor;

/**
 * Error in key data, with its error code.
 */
public class KeyDataException extends RuntimeException {

    public final int code;

    public KeyDataException(int code, String message) {
        super(message);
        this.code = code;
    }
}
