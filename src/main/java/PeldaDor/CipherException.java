package PeldaDor;

/**
 * Error of the cipher engine, with an error code where one applies.
 */
public class CipherException extends Exception {

    public final int code;

    public CipherException(int code, String message) {
        super(message);
        this.code = code;
    }

    public CipherException(String message) {
        this(0, message);
    }
}
