package PeldaDor;

/**
 * A statement with the values of its parameters, ready to run on a session.
 */
public class PreparedQuery
{
  private final StatementWrapper statement;
  private final BindParams parameters;

  public PreparedQuery(StatementWrapper statement, BindParams parameters)
  {
    this.statement = statement;
    this.parameters = parameters;
  }

  public StatementWrapper getStatement()
  {
    return this.statement;
  }

  public BindParams getParameters()
  {
    return this.parameters;
  }
}
