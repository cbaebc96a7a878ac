package PeldaDor;

/**
 * Marks an expression that has no operands, such as a literal.
 */
public interface LeafExpression
{
}
