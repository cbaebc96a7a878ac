package PeldaDor;

/**
 * Accessor of one boxed value; readOnly tells whether the value may be changed through it.
 */
class SimpleAccessor implements ValueAccessor
{
  final boolean readOnly;
  final BoxedValue owner;

  SimpleAccessor(boolean readOnly, BoxedValue owner)
  {
    this.readOnly = readOnly;
    this.owner = owner;
  }
}
