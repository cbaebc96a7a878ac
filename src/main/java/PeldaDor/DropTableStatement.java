package PeldaDor;

/**
 * DROP TABLE, run by the session.
 */
public class DropTableStatement extends BaseStatement
{
}
