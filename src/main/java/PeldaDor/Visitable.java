package PeldaDor;

/**
 * A tag handler of the script engine, run with the event of the request.
 */
public interface Visitable
{
  void accept(BeforeEvent e) throws FunctionException;
}
