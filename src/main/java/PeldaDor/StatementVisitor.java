package PeldaDor;

/**
 * Walks the rows of a result; a subclass turns them into its own form in translate.
 */
public class StatementVisitor
{
  /**
   * Reads the result to its end, handing each row to visitRow.
   */
  public void visit(ExecResult result) throws Exception
  {
    while (result.next()) visitRow(result);
  }

  protected void visitRow(ExecResult row) throws Exception
  {
  }

  protected void translate(ExecResult result) throws Exception
  {
  }
}
