package PeldaDor;

/**
 * Handler of the script's foreach tag: for each value of its in attribute (split at separator,
 * "," by default) it sets the item attribute named by attr (item.attr) and runs its children; the
 * else tags directly inside it run when there is no value.
 */
public class ForEachNode implements Visitable
{
  private final TagNode element;

  public ForEachNode(TagNode element)
  {
    this.element = element;
  }

  @Override
  public void accept(BeforeEvent e) throws FunctionException
  {
    String values = ScriptEngine.evaluate(element.attributes.get("in"), e);
    String separator = StringUtil.defaultIfEmpty(element.attributes.get("separator"), ",");
    if (values.isEmpty()) {
      ScriptEngine.runChildren(this, element, e, true);
      return;
    }
    for (String value : StringUtil.split(values, true, separator)) {
      ScriptEngine.set(e, element.attributes.get("attr"), value);
      ScriptEngine.runChildren(this, element, e, false);
    }
  }
}
