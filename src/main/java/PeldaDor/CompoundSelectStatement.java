package PeldaDor;

/**
 * A SELECT combined by UNION, EXCEPT or INTERSECT.
 */
public class CompoundSelectStatement extends QueryExecutor
{
}
