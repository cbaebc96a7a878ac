package PeldaDor;

/**
 * Period that a date value stands for: from its start, inclusive, to its end, exclusive.
 */
public class DateInterval
{
  private final BoundValue start;
  private final BoundValue end;

  public DateInterval(BoundValue start, BoundValue end)
  {
    this.start = start;
    this.end = end;
  }

  public BoundValue getStart()
  {
    return this.start;
  }

  public BoundValue getEnd()
  {
    return this.end;
  }
}
