package PeldaDor;

/**
 * Told of each item of a request as it is produced.
 */
public interface EventListener
{
  void onEvent(BeforeEvent event, EventData data) throws FunctionException;
}
