package PeldaDor;

/**
 * CHECKCACHE: compares the cache database with the source and repairs it.
 */
public class CheckCacheExecutor extends BaseStatement
{
  @Override
  public ExecResult execute() throws Exception
  {
    return new CacheChecker(connection).checkCache(getSession(), parseInfo.getCheckCache());
  }
}
