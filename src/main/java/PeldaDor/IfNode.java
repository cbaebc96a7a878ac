package PeldaDor;

/**
 * Handler of the script's if tag: its children run when its condition holds, the else tags
 * directly inside it when not.
 */
public class IfNode implements Visitable
{
  private final TagNode element;

  public IfNode(TagNode element)
  {
    this.element = element;
  }

  @Override
  public void accept(BeforeEvent e) throws FunctionException
  {
    ScriptEngine.runChildren(this, element, e, !ScriptEngine.test(element, e));
  }
}
