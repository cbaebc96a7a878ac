package PeldaDor;

/**
 * ALTER TABLE, run by the session, which writes the parsed action in the source's dialect.
 */
public class AlterTableExecutor extends BaseStatement
{
}
