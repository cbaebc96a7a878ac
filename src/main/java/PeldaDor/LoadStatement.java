package PeldaDor;

/**
 * LOAD: reads data into a table, run by the session.
 */
public class LoadStatement extends BaseStatement
{
}
