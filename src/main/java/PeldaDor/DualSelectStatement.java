package PeldaDor;

/**
 * A SELECT from DUAL, the one-row table, when IncludeDualTable is set.
 */
public class DualSelectStatement extends QueryExecutor
{
}
