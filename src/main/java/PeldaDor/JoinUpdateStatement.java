package PeldaDor;

/**
 * UPDATE joined with other tables (UPDATE t SET ... FROM t, s WHERE ...), run by the session: the
 * execution model reads the new values and the target's rows with a SELECT, then updates each row.
 */
public class JoinUpdateStatement extends BaseStatement
{
  @Override
  public void validate() throws Exception
  {
    super.validate();
    if (checkAccess)
      checkOperation(4, "UPDATE");
  }
}
