package PeldaDor;

/**
 * Bits of the mode an execution is run with.
 */
public class ExecutionFlags
{
    /** Only the result's columns are wanted, no rows. */
    public static final int SCHEMA_ONLY = 0x2;

    public static boolean isSchemaOnly(int flags)
    {
        return (flags & SCHEMA_ONLY) != 0;
    }
}
