/*
 * Adapts the EventListener callback to an EventSink: each event's data is wrapped, marked handled,
 * and passed to the sink given at construction, if there is one.
 */
package PeldaDor;

public class EventForwarder
  implements EventListener
{
  private EventSink listener = null;

  public EventForwarder(EventSink listener) {
    this.listener = listener;
  }

  @Override
  public void onEvent(BeforeEvent event, EventData data)
    throws FunctionException
  {
    if (this.listener != null) {
      EventWrapper wrapper = new EventWrapper(data);
      wrapper.setHandled(true);
      this.listener.handle(wrapper);
    }
  }
}
