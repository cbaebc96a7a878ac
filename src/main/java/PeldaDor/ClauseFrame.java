package PeldaDor;

/**
 * The node and clause of an enclosing statement, saved while a nested one is visited.
 */
public class ClauseFrame
{
  public final Statement node;
  public final ClauseType clause;

  public ClauseFrame(Statement node, ClauseType clause)
  {
    this.node = node;
    this.clause = clause;
  }
}
