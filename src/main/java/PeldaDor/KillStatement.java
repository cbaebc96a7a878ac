package PeldaDor;

/**
 * KILL: stops a running statement of the session.
 */
public class KillStatement extends BaseStatement
{
}
