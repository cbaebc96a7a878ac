package PeldaDor;

/**
 * Marker functions a PIVOT is rewritten with; the engine evaluates them itself.
 */
public class PivotFunctions
{
    /** PIVOT_VALUE(for-column, value): the value when the for-column is the pivoted one. */
    public static final String PIVOT_VALUE = "_@@@PIVOT_VALUE@@@_";
}
