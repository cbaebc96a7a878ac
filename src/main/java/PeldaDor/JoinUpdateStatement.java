package PeldaDor;

/**
 * UPDATE with joined tables, run by the session.
 */
public class JoinUpdateStatement extends BaseStatement
{
}
