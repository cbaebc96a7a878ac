package PeldaDor;

/**
 * A column of an outer query referred to from a nested one.
 */
public interface ExternalColumnNode extends ColumnNode
{
}
