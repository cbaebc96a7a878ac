package PeldaDor;

/**
 * CREATE TABLE, run by the session.
 */
public class CreateTableStatement extends BaseStatement
{
}
