package PeldaDor;

/**
 * SET: changes a setting of the session.
 */
public class SetStatement extends BaseStatement
{
}
