/*
 * Wraps one binary expression as a select item and exposes it as its child. It never matches a
 * column name, and gives the inner expression's value only when that expression is aggregate,
 * otherwise a SQL null.
 */
package PeldaDor;

public final class WrappedExpression extends ColumnReferenceItem
  implements ExpressionMarker
{
  private final BinaryExpression inner;

  public WrappedExpression(BinaryExpression inner)
  {
    super(null, null, false);

    this.inner = inner;
  }

  public WrappedExpression(String name, BinaryExpression inner)
  {
    // The name serves as both name and alias and counts as an alias only when it is not null.
    super(name, name, name != null);

    this.inner = inner;
  }

  public WrappedExpression(String name, BinaryExpression inner, boolean aliased)
  {
    super(name, name, aliased);

    this.inner = inner;
  }

  @Override
  public Expression getChild()
  {
    return this.inner;
  }

  @Override
  public boolean matches(String name)
  {
    return false;
  }

  @Override
  public boolean isAggregate()
  {
    // A null inner expression is not aggregate, so getValue then returns SQL null.
    return  (this.inner != null) && (this.inner.isAggregate());
  }

  @Override
  public SqlValue getValue()
  {
    if (isAggregate()) {
      return this.inner.getValue();
    }
    return SqlValue.getNull();
  }

  @Override
  public Object clone()
  {
    // The copy wraps the same inner expression object, not a clone of it.
    WrappedExpression copy = new WrappedExpression(getName(), this.inner, isAliased());

    copy.copyFrom(this);

    return copy;
  }
}
