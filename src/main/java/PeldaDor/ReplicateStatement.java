package PeldaDor;

/**
 * REPLICATE: copies a source table into the cache database.
 */
public class ReplicateStatement extends BaseStatement
{
}
