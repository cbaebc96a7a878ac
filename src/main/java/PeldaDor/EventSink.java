package PeldaDor;

/**
 * Receives the items that an event listener passes on.
 */
public interface EventSink
{
  void handle(EventWrapper item) throws FunctionException;
}
