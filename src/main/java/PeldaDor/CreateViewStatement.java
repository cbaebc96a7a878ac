package PeldaDor;

/**
 * CREATE VIEW, run by the session.
 */
public class CreateViewStatement extends BaseStatement
{
}
