package PeldaDor;

/**
 * Parse node of UPDATE: the target table, the SET items (ColumnExpression name = value) and the
 * WHERE condition of the base statement, plus the tables of UPDATE ... FROM and a joined table.
 */
public class UpdateStatement extends Statement
{
  private ItemList<TableReference> sources = new ItemList<TableReference>();
  private JoinClause join;
  private Object options;

  public UpdateStatement(ConnectionContext context)
  {
    super(context);
    setName("UPDATE");
  }

  public ItemList<TableReference> getSources() { return sources; }
  public void setSources(ItemList<TableReference> sources) { this.sources = sources; }
  public JoinClause getJoin() { return join; }
  public void setJoin(JoinClause join) { this.join = join; }

  /**
   * The options (hints) written with the statement.
   */
  public Object getOptions() { return options; }
  public void setOptions(Object options) { this.options = options; }

  @Override
  protected void copyFrom(Statement statement)
  {
    super.copyFrom(statement);
    UpdateStatement other = (UpdateStatement)statement;
    sources = other.sources == null ? null : (ItemList<TableReference>)other.sources.clone();
    join = other.join;
    options = other.options;
  }

  @Override
  public Object clone()
  {
    UpdateStatement c = new UpdateStatement(context);
    c.copyFrom(this);
    return c;
  }
}
