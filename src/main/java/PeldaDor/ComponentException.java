package PeldaDor;

/**
 * Error of the protocol and codec components, with a numeric code. Unchecked, since codecs throw it
 * from methods that declare nothing.
 */
public class ComponentException extends RuntimeException {

    private final int code;

    public ComponentException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
