package PeldaDor;

/**
 * ADD [CONSTRAINT name] PRIMARY KEY / UNIQUE / CHECK ...; the name is null when none was given.
 */
public class TableConstraintAction extends TableAlterAction
{
  private final TableReference name;
  private final ConstraintBody body;

  public TableConstraintAction(TableReference name, ConstraintBody body)
  {
    super(ActionKind.ADD_CONSTRAINT, null, false);
    this.name = name;
    this.body = body;
  }

  public TableConstraintAction(ConstraintBody body)
  {
    this(null, body);
  }

  public TableReference getName()
  {
    return this.name;
  }

  public ConstraintBody getBody()
  {
    return this.body;
  }
}
