package PeldaDor;

/**
 * An error category with a level.
 */
class ErrorPolicy {

    static final ErrorCategory DEFAULT_CATEGORY = ErrorCategory.SQL;

    final ErrorCategory category;
    final int level;

    ErrorPolicy(ErrorCategory category, int level) {
        this.category = category;
        this.level = level;
    }
}
