package PeldaDor;

/**
 * Options of a normalization run, handed on to each visitor. With reporting, an item that a
 * rewrite cannot map onto the relation it reads is reported as an unknown column.
 */
public class RewriteOptions
{
  private final boolean reporting;

  public RewriteOptions()
  {
    this(false);
  }

  public RewriteOptions(boolean reporting)
  {
    this.reporting = reporting;
  }

  public boolean isReportingEnabled()
  {
    return this.reporting;
  }
}
