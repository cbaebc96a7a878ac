package PeldaDor;

/**
 * Logs a line of the query execution on the connection's log.
 */
public class LogUtil
{
    public static void log(int level, String message, DriverLogger logger)
    {
        logger.log(level, ErrorMessage.QUERY_EXECUTION, message);
    }
}
