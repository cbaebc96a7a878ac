/*
 * Holds a parsed CALL statement: the procedure name and its argument expressions. clone builds a
 * new statement on the same context, and copyFrom clones each argument, so changing a copy's
 * arguments leaves the original's untouched.
 */
package PeldaDor;

/**
 * CALL of a stored procedure: its name and its arguments.
 */
public class CallStatement extends Statement
{
  private String procedureName;
  private ItemList<Expression> parameters = new ItemList<Expression>();

  public CallStatement(ConnectionContext context)
  {
    super(context);
    this.name = "CALL";
  }

  public void setQualifiedName(TableReference name)
  {
    // The qualified name is kept as the inherited table; procedureName is set separately.
    setTable(name);
  }

  public String getProcedureName()
  {
    return this.procedureName;
  }

  public void setProcedureName(String procedureName)
  {
    this.procedureName = procedureName;
  }

  @Override
  public ItemList<Expression> getParameters()
  {
    return this.parameters;
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public void setParameters(ItemList parameters)
  {
    // Null becomes an empty list, so getParameters never returns null.
    this.parameters = parameters == null ? new ItemList<Expression>() : parameters;
  }

  @Override
  protected void copyFrom(Statement statement)
  {
    super.copyFrom(statement);
    CallStatement other = (CallStatement) statement;
    this.procedureName = other.procedureName;
    this.parameters = new ItemList<Expression>();
    for (Expression e : other.parameters)
      this.parameters.add((Expression) e.clone());
  }

  @Override
  public Object clone()
  {
    CallStatement copy = new CallStatement(this.context);
    copy.copyFrom(this);
    return copy;
  }
}
