/*
 * Holds one select, which clone copies rather than shares.
 */
package PeldaDor;

/**
 * IN (query) condition as a statement.
 */
public class InNestedQuery extends Statement
{
  private SelectStatement query;

  public InNestedQuery(SelectStatement query)
  {
    this.query = query;
  }

  public SelectStatement getQuery()
  {
    return this.query;
  }

  @Override
  public Object clone()
  {
    // A null query stays null in the copy.
    return new InNestedQuery(this.query == null ? null : (SelectStatement) this.query.clone());
  }
}
