/*
 * Sets or resets a message stored under an integer id.
 */
package PeldaDor;

interface MessageSink
{
  public abstract void setMessage(int id, String message);

  public abstract void reset(int id);
}
