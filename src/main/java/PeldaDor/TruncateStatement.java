package PeldaDor;

/**
 * TRUNCATE TABLE, run by the session.
 */
public class TruncateStatement extends BaseStatement
{
}
