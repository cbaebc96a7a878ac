package PeldaDor;

/**
 * A join in a FROM clause: its type, the joined table and the ON condition (null for CROSS).
 * preserved marks an outer join whose rows are kept; right marks a join written as RIGHT.
 */
public class JoinClause implements Cloneable, ContextNode
{
  private final JoinType joinType;
  private TableReference table;
  private Condition condition;
  private final boolean preserved;
  private final boolean right;
  /** The join order is kept as written (a hint the parser does not read: false). */
  public boolean ordered;

  public JoinClause(JoinType joinType, TableReference table, Condition condition)
  {
    this(joinType, table, condition, false, false);
  }

  public JoinClause(JoinType joinType, TableReference table, Condition condition, boolean preserved, boolean right)
  {
    this.joinType = joinType;
    this.table = table;
    this.condition = condition;
    this.preserved = preserved;
    this.right = right;
  }

  public JoinType getJoinType()
  {
    return this.joinType;
  }

  public TableReference getTable()
  {
    return this.table;
  }

  public Condition getCondition()
  {
    return this.condition;
  }

  public boolean isPreserved()
  {
    return this.preserved;
  }

  public boolean isRight()
  {
    return this.right;
  }

  @Override
  public Object clone()
  {
    try {
      JoinClause copy = (JoinClause) super.clone();
      copy.table = (TableReference) this.table.clone();
      copy.condition = this.condition == null ? null : (Condition) this.condition.clone();
      return copy;
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e);
    }
  }
}
