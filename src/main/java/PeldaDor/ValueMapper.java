package PeldaDor;

/**
 * A transformer of values.
 */
public interface ValueMapper
{
    /**
     * Turns a raw value into another object, using the column options; it may throw.
     */
    Object apply(Object raw, ColumnOptions options) throws Exception;
}
