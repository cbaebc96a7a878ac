package PeldaDor;

/**
 * An item passed on to an event sink, with a mark telling whether it has been handled.
 */
public class EventWrapper
{
  private EventData data;
  private boolean handled;

  public EventWrapper(EventData data)
  {
    this(data, false);
  }

  public EventWrapper(EventData data, boolean handled)
  {
    this.data = data;
    this.handled = handled;
  }

  public void setHandled(boolean handled)
  {
    this.handled = handled;
  }
}
