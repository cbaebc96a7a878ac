package PeldaDor;

/**
 * Error raised by a function, script tag or statement: a code naming its source and a message,
 * with an optional detail (such as the script location) appended to the message.
 */
public class FunctionException extends Exception {

    private final String code;

    public FunctionException(String code, String message) {
        this(code, message, null);
    }

    public FunctionException(String code, String message, String detail) {
        super(detail == null ? message : message + detail);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
