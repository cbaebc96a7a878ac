package PeldaDor;

/**
 * A SELECT on the driver's system tables.
 */
public class SystemQueryStatement extends QueryExecutor
{
}
