package PeldaDor;

/**
 * Handler of the script's when tag: inside a choose, the first when whose condition holds runs
 * its children; the else tags directly inside it run when it runs with its condition false.
 */
public class WhenNode implements Visitable
{
  private final TagNode element;

  public WhenNode(TagNode element)
  {
    this.element = element;
  }

  boolean holds(BeforeEvent e) throws FunctionException
  {
    return ScriptEngine.test(element, e);
  }

  @Override
  public void accept(BeforeEvent e) throws FunctionException
  {
    ScriptEngine.runChildren(this, element, e, !holds(e));
  }
}
