package PeldaDor;

/**
 * A named value of the script engine; each subclass says how the value is reached.
 */
abstract class BoxedValue
{
  protected String name;
  protected Object value;

  protected BoxedValue(String name, Object value)
  {
    this.name = name;
    this.value = value;
  }

  protected abstract ValueAccessor createHolder();
}
