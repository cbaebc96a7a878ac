package PeldaDor;

/**
 * Expression that yields a value, such as a literal or the result of an evaluated function.
 */
public abstract class ValueExpression extends Expression
{
}
