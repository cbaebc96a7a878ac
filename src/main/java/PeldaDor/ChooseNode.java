package PeldaDor;

/**
 * Handler of the script's choose tag: runs the first when tag inside it whose condition holds,
 * or the else tags directly inside it when none does.
 */
public class ChooseNode implements Visitable
{
  private final TagNode element;

  public ChooseNode(TagNode element)
  {
    this.element = element;
  }

  @Override
  public void accept(BeforeEvent e) throws FunctionException
  {
    for (TagNode child : element.getChildren())
      if (child.handler instanceof WhenNode && ((WhenNode) child.handler).holds(e)) {
        ((WhenNode) child.handler).accept(e);
        return;
      }
    ScriptEngine.runChildren(this, element, e, true);
  }
}
