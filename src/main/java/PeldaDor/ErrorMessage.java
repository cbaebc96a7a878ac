package PeldaDor;

/**
 * Category under which a line is logged or reported, optionally narrowed to a connection and a
 * statement. The trace categories take a tag, such as a connection's name.
 */
public final class ErrorMessage {

    public static final ErrorMessage CACHE = new ErrorMessage("Cache");
    public static final ErrorMessage GENERAL_WARNING = new ErrorMessage("Warning");
    public static final ErrorMessage QUERY_EXECUTION = new ErrorMessage("Query Execution");
    public static final ErrorMessage COLUMN_ALTERATION_DISABLED = new ErrorMessage("Column Alteration Disabled");
    public static final ErrorMessage TRACE_RECEIVE = new ErrorMessage("Receive {0}");
    public static final ErrorMessage TRACE_SEND = new ErrorMessage("Send {0}");

    private final String text;

    private ErrorMessage(String text) {
        this.text = text;
    }

    public ErrorMessage forConnection(String connection) {
        return connection == null ? this : new ErrorMessage(text + " [" + connection + "]");
    }

    public ErrorMessage forStatement(Object statementId) {
        return statementId == null ? this : new ErrorMessage(text + " [" + statementId + "]");
    }

    /** The text in the given language; there is only one, so the language is not used. */
    public String get(String language) {
        return text;
    }

    /** The text with the tag in place of {0}. */
    public String format(String tag) {
        return MessageFormatter.format(text, tag);
    }

    @Override
    public String toString() {
        return text;
    }
}
