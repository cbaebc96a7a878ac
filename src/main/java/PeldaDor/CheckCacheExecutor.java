package PeldaDor;

/**
 * CHECKCACHE: compares the cache database with the source and repairs it.
 */
public class CheckCacheExecutor extends BaseStatement
{
}
