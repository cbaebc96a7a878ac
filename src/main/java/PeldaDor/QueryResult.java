package PeldaDor;

/**
 * What a server command answers a client's request with.
 */
public interface QueryResult
{
}
