package PeldaDor;

/**
 * A statement used as a value inside an expression.
 */
public class SubqueryStatement extends Expression
{
  private final Statement statement;

  public SubqueryStatement(Statement statement)
  {
    this.statement = statement;
  }

  public Statement getStatement()
  {
    return this.statement;
  }
}
