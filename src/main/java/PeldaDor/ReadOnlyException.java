/*
 * Error raised with a fixed message when an item that cannot be modified is changed.
 */
package PeldaDor;

class ReadOnlyException extends FunctionException
{
  public ReadOnlyException()
  {
    super("rsb:item", "This item cannot be modified.");
  }
}
