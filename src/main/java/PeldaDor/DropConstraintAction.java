package PeldaDor;

/**
 * DROP CONSTRAINT name.
 */
public class DropConstraintAction extends TableAlterAction
{
  private final QualifiedName2 name;

  public DropConstraintAction(QualifiedName2 name)
  {
    super(ActionKind.DROP_CONSTRAINT, null, false);
    this.name = name;
  }

  public QualifiedName2 getName()
  {
    return this.name;
  }
}
