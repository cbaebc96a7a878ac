package PeldaDor;

import java.util.HashMap;
import java.util.Map;

/**
 * Description of an error found while parsing or running a statement: a numeric code, a category,
 * a message and named properties ("exception.code" gives the code that callers see).
 * ErrorFactory turns it into the exception that is thrown.
 */
public class ErrorInfo {

    public int code;
    public ErrorCategory category;
    public String message;
    public final Map<String, String> properties = new HashMap<>();

    public ErrorInfo(String message) {
        this.message = message;
    }

    public ErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public ErrorInfo(ErrorCategory category, String message) {
        this.category = category;
        this.message = message;
    }

    public static class Builder {

        private final ErrorInfo error = new ErrorInfo(null);

        public Builder code(int code) {
            error.code = code;
            return this;
        }

        public Builder setCode(int code) {
            return code(code);
        }

        public Builder category(ErrorCategory category) {
            error.category = category;
            return this;
        }

        public Builder setCategory(ErrorCategory category) {
            return category(category);
        }

        public Builder message(String message) {
            error.message = message;
            return this;
        }

        public Builder setMessage(String message, Object[] args) {
            return message(MessageFormatter.format(message, args));
        }

        public Builder property(String name, String value) {
            error.properties.put(name, value);
            return this;
        }

        public Builder addProperty(String name, String value) {
            return property(name, value);
        }

        public ErrorInfo build() {
            return error;
        }
    }
}
