/*
 * Represents dropping one named constraint, whose name is kept as a TableReference and read back
 * through getName.
 */
package PeldaDor;

/**
 * DROP CONSTRAINT name.
 */
public class DropConstraintAction extends TableAlterAction
{
  private final TableReference name;

  public DropConstraintAction(TableReference name)
  {
    // No column list and no IF EXISTS are passed, since only the constraint's name is given.
    super(ActionKind.DROP_CONSTRAINT, null, false);
    this.name = name;
  }

  public TableReference getName()
  {
    return this.name;
  }
}
