/*
 * Returns every value unchanged, ignoring the column options.
 */
package PeldaDor;

class IdentityConverter implements ValueMapper
{
  @Override
  public Object apply(Object value, ColumnOptions options) throws Exception
  {
    return value;
  }
}
