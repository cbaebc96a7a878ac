/*
 * Immutable node for a CAST: the target type name with its precision and scale, and the expression
 * being converted; every field is set once in the constructor.
 */
package PeldaDor;

/**
 * CAST(expression AS name(precision, scale)).
 */
public class CastExpression extends Expression
{
  private final String name;
  private final Expression expression;
  private final int precision;
  private final int scale;

  public CastExpression(String name, Expression expression, int precision, int scale)
  {
    this.name = name;
    this.expression = expression;
    this.precision = precision;
    this.scale = scale;
  }

  public String getName()
  {
    return this.name;
  }

  public Expression getExpression()
  {
    return this.expression;
  }

  public int getPrecision()
  {
    return this.precision;
  }

  public int getScale()
  {
    return this.scale;
  }
}
