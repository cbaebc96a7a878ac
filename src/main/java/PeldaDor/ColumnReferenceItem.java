package PeldaDor;

/**
 * Item of a select or column list: a name, an alias, whether the alias was written in the statement
 * (false when it was generated) and the table it is qualified with.
 */
public abstract class ColumnReferenceItem extends Expression
{
  private final String name;
  private final String alias;
  private final boolean aliased;
  private TableReference table;
  private ColumnSource sourceColumn;

  protected ColumnReferenceItem(String name, String alias, boolean aliased)
  {
    this(null, name, alias, aliased);
  }

  protected ColumnReferenceItem(TableReference table, String name, String alias, boolean aliased)
  {
    this.table = table;
    this.name = name;
    this.alias = alias;
    this.aliased = aliased;
  }

  /**
   * The result column the item was made from, or null.
   */
  public ColumnSource getSourceColumn()
  {
    return this.sourceColumn;
  }

  public void setSourceColumn(ColumnSource sourceColumn)
  {
    this.sourceColumn = sourceColumn;
  }

  /**
   * The name the item is qualified with: its table's alias, else the table's name; null when it
   * is not qualified.
   */
  public String getQualifier()
  {
    return this.table == null ? null : this.table.hasAlias() ? this.table.getAlias() : this.table.getName();
  }

  public String getName()
  {
    return this.name;
  }

  public String getAlias()
  {
    return this.alias;
  }

  /**
   * The column name without its qualifier.
   */
  public String getColumnName()
  {
    return this.name;
  }

  /**
   * The alias when there is one, else the name.
   */
  public String getDisplayName()
  {
    return this.alias != null ? this.alias : this.name;
  }

  public boolean isAliased()
  {
    return this.aliased;
  }

  public TableReference getTable()
  {
    return this.table;
  }

  public void setTable(TableReference table)
  {
    this.table = table;
  }

  /**
   * The item is found by its alias, or by its name when it has none, ignoring case.
   */
  public boolean matches(String name)
  {
    return name != null && name.equalsIgnoreCase(this.alias != null ? this.alias : this.name);
  }

  public boolean isColumn()
  {
    return true;
  }

  /**
   * The expression the item stands for, or null for a plain column.
   */
  public Expression getExpression()
  {
    return null;
  }

  public Expression getChild()
  {
    return null;
  }

  public SqlValue getDefaultValue()
  {
    return null;
  }

  /**
   * Copies the state that the constructors do not take.
   */
  protected void copyFrom(ColumnReferenceItem item)
  {
    this.table = item.table;
  }

  public void accept(Visitor visitor) throws Exception
  {
    visitor.visitColumn(this);
  }
}
