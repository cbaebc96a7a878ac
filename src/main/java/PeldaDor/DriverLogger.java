package PeldaDor;

/**
 * The connection's log: a line at a verbosity level (lower is more important), under a category.
 */
public interface DriverLogger {

    void log(int level, ErrorMessage category, String message);
}
