package PeldaDor;

import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A request as the script tags and the response writers see it: the input item (the sender),
 * named items such as "_httpheaders" and "_response", the server variables, the request flags,
 * the response stream, and the tags now running.
 */
public class BeforeEvent
{
  public OutputStream output;
  public String params;
  final Hashtable<String, EventData> items = new Hashtable<String, EventData>();
  final Hashtable<String, String> variables = new Hashtable<String, String>();
  private EventData sender;
  int position;
  final Vector<Visitable> running = new Vector<Visitable>();
  Visitable failedTag;
  FunctionException failure;
  // the rows a procedure script hands back
  final Vector<EventData> rows = new Vector<EventData>();

  public BeforeEvent(EventData sender, OutputStream output)
  {
    this.sender = sender;
    this.output = output;
  }

  public EventData getSender()
  {
    return sender;
  }

  /**
   * The named item, or null when the request has none.
   */
  public EventData getItem(String name)
  {
    return items.get(name);
  }

  /**
   * A server variable such as SERVER_SOFTWARE; empty when the server did not set it.
   */
  public String getVariable(String name)
  {
    String value = variables.get(name);
    return value == null ? "" : value;
  }

  // Position in the script source of the tag being run.
  public void setPosition(int position)
  {
    this.position = position;
  }

  public void begin(Visitable tag)
  {
    running.add(tag);
  }

  /**
   * Keeps the first failure with the tag that raised it; the enclosing tags report it again as
   * it passes through them.
   */
  public void fail(Visitable tag, FunctionException ex)
  {
    if (failure == null) {
      failure = ex;
      failedTag = tag;
    }
  }

  public void end(Visitable tag)
  {
    running.remove(tag);
  }
}
