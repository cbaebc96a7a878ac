package PeldaDor;

/**
 * Marks a parameter marker of a statement that is not a BoundValue.
 */
public interface ParameterExpression
{
}
