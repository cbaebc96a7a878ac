package PeldaDor;

/**
 * USE: changes the connection's current catalog or schema, run by the session.
 */
public class UseStatement extends BaseStatement
{
}
