package PeldaDor;

/**
 * Makes the FunctionException that functions and statements throw. The code of an error is the
 * function name, or the name of its category.
 */
public class ErrorFactory {

    /** Error of the function or source fn; the message is filled with args. */
    public static FunctionException create(String fn, String message, Object[] args) {
        return new FunctionException(fn, MessageFormatter.format(message, args));
    }

    /** Error with no source; the message is filled with args. */
    public static FunctionException create(String message, Object... args) {
        return create("", message, args);
    }

    public static FunctionException create(ErrorCategory category, String message, Object... args) {
        return create(category.name(), message, args);
    }

    public static FunctionException createFormatted(ErrorCategory category, String message, Object[] args) {
        return create(category, message, args);
    }

    /**
     * The code is the error's "exception.code" property when it has one, else its category, else
     * its number.
     */
    public static FunctionException create(ErrorInfo error) {
        String code = error.properties.get("exception.code");
        if (code == null)
            code = error.category != null ? error.category.name() : String.valueOf(error.code);
        return new FunctionException(code, error.message);
    }

    public static FunctionException fromError(ErrorInfo error) {
        return create(error);
    }

    public static FunctionException wrap(ErrorInfo error) {
        return create(error);
    }

    /**
     * A FunctionException passes unchanged; any other error is rethrown in the category with its
     * message.
     */
    public static FunctionException wrap(Exception ex, ErrorCategory category) {
        if (ex instanceof FunctionException)
            return (FunctionException) ex;
        FunctionException fe = new FunctionException(category.name(), StringUtil.getMessage(ex));
        fe.initCause(ex);
        return fe;
    }

    /** Text of a message, filled with args. */
    public static String message(String message, Object... args) {
        return MessageFormatter.format(message, args);
    }

    public static Object getCode(FunctionException ex) {
        return ex.getCode();
    }

    /** The error's message, or when there is none, the message of ex. */
    public static String getMessage(ErrorInfo error, Throwable ex) {
        if (error != null)
            return error.message;
        return ex == null ? null : StringUtil.getMessage(ex);
    }
}
