package PeldaDor;

/**
 * CACHE: copies source rows into the cache database (also the autocache of a query).
 */
public class CacheStatement extends BaseStatement
{
}
