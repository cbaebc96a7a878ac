package PeldaDor;

/**
 * MERGE, run by the session.
 */
public class MergeExecutor extends BaseStatement
{
}
