package PeldaDor;

/**
 * A column of a derived table (a select in FROM).
 */
public interface DerivedColumnNode extends ColumnNode
{
}
