/*
 * A function column that also keeps the name of the window its OVER clause refers to. clone passes
 * that name with the base fields to the constructor, then copyFrom copies the remaining state.
 */
package PeldaDor;

/**
 * Function column with an OVER clause that names a window.
 */
public class WindowFunctionColumn extends FunctionColumn
{
  private final String window;

  public WindowFunctionColumn(String name, String alias, ItemList arguments, boolean aliased, ColumnBinding binding, String window)
  {
    super(name, alias, arguments, aliased, binding);
    this.window = window;
  }

  public String getWindow()
  {
    return this.window;
  }

  @Override
  public Object clone()
  {
    WindowFunctionColumn copy = new WindowFunctionColumn(getName(), getAlias(), getArguments(), isAliased(), getBinding(), this.window);
    copy.copyFrom(this);
    return copy;
  }
}
