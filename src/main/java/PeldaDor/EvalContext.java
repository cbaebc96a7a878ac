package PeldaDor;

/**
 * What a column collector is told about the scope it collects in: the scope's mode, 4 when
 * meta-query filtering is on.
 */
public class EvalContext
{
  private final int mode;

  public EvalContext(int mode)
  {
    this.mode = mode;
  }

  public int getMode()
  {
    return this.mode;
  }
}
