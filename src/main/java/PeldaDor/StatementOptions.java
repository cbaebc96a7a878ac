package PeldaDor;

/**
 * Options of one statement; a statement without its own options uses the given defaults.
 */
public class StatementOptions
{
  private final Object defaults;

  public StatementOptions(Object defaults)
  {
    this.defaults = defaults;
  }
}
