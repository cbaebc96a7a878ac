/*
 * Callback that receives a log message together with its argument array.
 */
package PeldaDor;

public abstract interface LogHandler
{
  public abstract void onMessage(String message, Object[] args);
}
