package PeldaDor;

/**
 * Handler of the script's push tag: hands back a row of its attributes (column name = value), in
 * the order they are written.
 */
public class PushNode implements Visitable
{
  private final TagNode element;

  public PushNode(TagNode element)
  {
    this.element = element;
  }

  @Override
  public void accept(BeforeEvent e) throws FunctionException
  {
    e.setPosition(element.position);
    EventData row = new EventData();
    for (java.util.Map.Entry<String, String> column : element.attributes.entrySet())
      row.put(column.getKey(), ScriptEngine.evaluate(column.getValue(), e));
    e.rows.add(row);
  }
}
