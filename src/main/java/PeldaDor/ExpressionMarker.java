package PeldaDor;

/**
 * Marks a select item that stands for a computed expression rather than a table column.
 */
public interface ExpressionMarker
{
}
