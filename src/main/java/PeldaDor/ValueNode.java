package PeldaDor;

/**
 * A value of the script engine that can be read as text.
 */
abstract class ValueNode
{
  public abstract String getText();
}
