package PeldaDor;

/**
 * 变形器
 */
public interface ValueMapper
{
    /**
     * Turns a raw value into another object, using navigator for column options; it may throw.
     */
    Object apply(Object raw, ColumnOptions navigator) throws Exception;
}
