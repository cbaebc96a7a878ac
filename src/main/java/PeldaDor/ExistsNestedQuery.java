/*
 * Holds the subquery of an EXISTS test as a statement of its own.
 */
package PeldaDor;

/**
 * EXISTS (query) condition as a statement.
 */
public class ExistsNestedQuery extends Statement
{
  private SelectStatement query;

  public ExistsNestedQuery(SelectStatement query)
  {
    this.query = query;
  }

  public SelectStatement getQuery()
  {
    return this.query;
  }

  /**
   * Gives a new statement holding a clone of the query, or null when there is none.
   */
  @Override
  public Object clone()
  {
    return new ExistsNestedQuery(this.query == null ? null : (SelectStatement) this.query.clone());
  }
}
