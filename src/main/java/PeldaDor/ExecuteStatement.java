package PeldaDor;

/**
 * EXECUTE of a prepared statement or procedure, run by the session.
 */
public class ExecuteStatement extends BaseStatement
{
}
