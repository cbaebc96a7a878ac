/*
 * Wraps one select so it can stand where a statement is expected.
 */
package PeldaDor;

/**
 * Query that gives one value as a statement.
 */
public class ScalarNestedQuery extends Statement
{
  private SelectStatement query;

  public ScalarNestedQuery(SelectStatement query)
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
    // A null query stays null; otherwise the copy holds the result of the query's own clone().
    return new ScalarNestedQuery(this.query == null ? null : (SelectStatement) this.query.clone());
  }
}
