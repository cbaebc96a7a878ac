package PeldaDor;

/**
 * UPDATE, run by the session.
 */
public class UpdateExecutor extends BaseStatement
{
}
