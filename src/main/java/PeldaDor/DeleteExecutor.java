package PeldaDor;

/**
 * DELETE, run by the session.
 */
public class DeleteExecutor extends BaseStatement
{
}
