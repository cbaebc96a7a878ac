package PeldaDor;

/**
 * What a function column is bound to besides its arguments; FunctionColumn only stores it.
 */
public interface ColumnBinding
{
}
