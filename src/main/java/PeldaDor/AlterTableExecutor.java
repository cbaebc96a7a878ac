package PeldaDor;

/**
 * ALTER TABLE, run by the session.
 */
public class AlterTableExecutor extends BaseStatement
{
}
