package PeldaDor;

/**
 * Parsed SQL statement: the dialect it was parsed with, its first keyword as its name, and the
 * table, column list and WHERE condition that most kinds have (null or empty when absent).
 */
public abstract class Statement implements Cloneable, ContextNode
{
  protected ConnectionContext context;
  protected String name;
  protected String tableName;
  protected TableReference qualifiedName;
  protected String targetName;
  protected TableReference targetTable;
  private ItemList<ColumnReferenceItem> columns = new ItemList<ColumnReferenceItem>();
  private Condition where;
  private ItemList<ColumnExpression> items = new ItemList<ColumnExpression>();
  private String[] hints;

  protected Statement()
  {
  }

  protected Statement(ConnectionContext context)
  {
    this.context = context;
  }

  public ConnectionContext getContext()
  {
    return this.context;
  }

  /**
   * The statement's kind: its first keyword in upper case, such as "SELECT" or "SET".
   */
  public String getName()
  {
    return this.name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public TableReference getTable()
  {
    return this.qualifiedName;
  }

  public void setTable(TableReference table)
  {
    this.qualifiedName = table;
    this.tableName = table == null ? null : table.getName();
  }

  public TableReference getQualifiedTable()
  {
    return getTable();
  }

  public TableReference getTargetTable()
  {
    return this.targetTable;
  }

  public ItemList<ColumnReferenceItem> getColumns()
  {
    return this.columns;
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public void setColumns(ItemList columns)
  {
    this.columns = columns == null ? new ItemList<ColumnReferenceItem>() : columns;
  }

  public Condition getWhere()
  {
    return this.where;
  }

  public void setWhere(Condition where)
  {
    this.where = where;
  }

  /**
   * The aliases written for the column items, in order (null for an item without one), or null
   * when no item has one.
   */
  public String[] getColumnAliases()
  {
    String[] aliases = new String[this.columns.size()];
    boolean any = false;
    for (int i = 0; i < aliases.length; i++) {
      ColumnReferenceItem c = this.columns.get(i);
      if (c.isAliased() && c.getAlias() != null) {
        aliases[i] = c.getAlias();
        any = true;
      }
    }
    return any ? aliases : null;
  }

  /**
   * The optimizer hints written in the statement, such as BULK_INSERT, or null.
   */
  public String[] getHints()
  {
    return this.hints;
  }

  protected void setHints(String[] hints)
  {
    this.hints = hints;
  }

  /**
   * The columns the statement uses besides its own lists.
   */
  public ItemList<ColumnExpression> getItems()
  {
    return this.items;
  }

  /**
   * The arguments of a call; empty for other kinds.
   */
  public ItemList<Expression> getParameters()
  {
    return new ItemList<Expression>();
  }

  /**
   * The table the statement names so (by alias, else by name), or null.
   */
  public TableReference findTable(String name)
  {
    TableReference table = getTable();
    if (table != null && (StringUtil.namesEqual(table.getAlias(), name) || StringUtil.namesEqual(table.getName(), name)))
      return table;
    return null;
  }

  public void accept(Visitor visitor) throws Exception
  {
    visitor.visitStatement(this);
  }

  /**
   * Copies the state of another statement of the same kind into this one; lists, table and
   * condition are copied, not shared.
   */
  protected void copyFrom(Statement statement)
  {
    this.context = statement.context;
    this.name = statement.name;
    this.tableName = statement.tableName;
    this.qualifiedName = statement.qualifiedName == null ? null : (TableReference) statement.qualifiedName.clone();
    this.targetName = statement.targetName;
    this.targetTable = statement.targetTable == null ? null : (TableReference) statement.targetTable.clone();
    this.columns = new ItemList<ColumnReferenceItem>();
    for (ColumnReferenceItem column : statement.columns)
      this.columns.add((ColumnReferenceItem) column.clone());
    this.where = statement.where == null ? null : (Condition) statement.where.clone();
    this.items = new ItemList<ColumnExpression>();
    this.items.addAll(statement.items);
    this.hints = statement.hints;
  }

  @Override
  public abstract Object clone();

  /**
   * The statement as SQL in the generic dialect.
   */
  @Override
  public String toString()
  {
    try {
      return ExpressionFormatter.getInstance().formatStatement(this);
    } catch (Exception e) {
      return super.toString();
    }
  }
}
