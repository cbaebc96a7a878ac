package PeldaDor;

/**
 * A statement a client session prepared: the types of its parameters and the values bound to
 * them for the next execution.
 */
public class ServerPreparedStatement
{
  public final int[] paramTypes;
  public Object[] paramValues;

  public ServerPreparedStatement(int[] paramTypes)
  {
    this.paramTypes = paramTypes;
    this.paramValues = new Object[paramTypes.length];
  }
}
