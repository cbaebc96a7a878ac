package PeldaDor;

import java.util.Objects;

/**
 * A table as a statement refers to it: catalog, schema, name and alias (each may be null), and
 * what the reference carries besides: the join that follows it (whose table continues the chain),
 * a nested join, a subquery (a derived table), a table function, grouping options, a CROSS APPLY
 * chain and a pivot.
 * Built with builder(...).
 */
public class TableReference implements Cloneable, ContextNode
{
  private String catalog;
  private String schema;
  private String name;
  private String alias;
  private JoinClause join;
  private TableReference nestedJoin;
  private SelectStatement subquery;
  private GroupingSet options;
  private CrossApplyEntry crossApply;
  private PivotSpec pivot;
  private FunctionColumn tableFunction;
  private TableReference parent;

  private TableReference()
  {
  }

  public static Builder builder(String catalog, String schema, String name)
  {
    Builder builder = new Builder();
    builder.result.catalog = catalog;
    builder.result.schema = schema;
    builder.result.name = name;
    return builder;
  }

  public static Builder builder(String name)
  {
    return builder(null, null, name);
  }

  public String getCatalog()
  {
    return this.catalog;
  }

  public String getSchema()
  {
    return this.schema;
  }

  public String getName()
  {
    return this.name;
  }

  public String getAlias()
  {
    return this.alias;
  }

  public boolean hasAlias()
  {
    return this.alias != null;
  }

  /**
   * The named table alone: catalog, schema and name, without alias, joins or the rest.
   */
  public TableReference getBase()
  {
    return builder(this.catalog, this.schema, this.name).build();
  }

  public JoinClause getJoin()
  {
    return this.join;
  }

  public TableReference getNestedJoin()
  {
    return this.nestedJoin;
  }

  public SelectStatement getSubquery()
  {
    return this.subquery;
  }

  public GroupingSet getOptions()
  {
    return this.options;
  }

  public CrossApplyEntry getCrossApply()
  {
    return this.crossApply;
  }

  public PivotSpec getPivot()
  {
    return this.pivot;
  }

  /**
   * A table function in FROM, as "fn(1, 2) AS t", or null.
   */
  public FunctionColumn getTableFunction()
  {
    return this.tableFunction;
  }

  public boolean isTableFunction()
  {
    return this.tableFunction != null;
  }

  /**
   * A derived table or table function with an alias: its columns are known by the alias, not by
   * a table name.
   */
  public boolean needsAliasRebinding()
  {
    return hasAlias() && (this.subquery != null || this.tableFunction != null);
  }

  /**
   * The reference whose join chain or nested join holds this one; null at the top.
   */
  public TableReference getParent()
  {
    return this.parent;
  }

  public boolean isJoin()
  {
    return this.join != null;
  }

  /**
   * The joins that follow this table, in order.
   */
  public ItemList<JoinClause> getJoins()
  {
    ItemList<JoinClause> joins = new ItemList<JoinClause>();
    for (JoinClause j = this.join; j != null; j = j.getTable().getJoin())
      joins.add(j);
    return joins;
  }

  /**
   * The join through which this table is reached (its parent's join), or null.
   */
  public JoinClause getJoinInfo()
  {
    return this.parent != null && this.parent.join != null && this.parent.join.getTable() == this ? this.parent.join : null;
  }

  /**
   * A derived table: a subquery in FROM.
   */
  public boolean isDerived()
  {
    return this.subquery != null;
  }

  /**
   * A plain named table: no subquery, nested join, cross apply, pivot or table function.
   */
  public boolean isSimple()
  {
    return this.subquery == null && this.nestedJoin == null && this.crossApply == null && this.pivot == null
        && this.tableFunction == null;
  }

  /**
   * A derived table whose select list has a '*'.
   */
  public boolean hasWildcard()
  {
    return this.subquery != null && this.subquery.hasWildcard();
  }

  /**
   * Its columns can't be known from the statement: it is not a derived table.
   */
  public boolean isExcluded()
  {
    return this.subquery == null;
  }

  /**
   * A reference that is only an alias, as the qualifier of a column.
   */
  public boolean isAliasOnly()
  {
    return this.catalog == null && this.schema == null && this.subquery == null && Objects.equals(this.name, this.alias);
  }

  /**
   * A temporary table that the connection's sessions share (its name starts with "##").
   */
  public boolean isShared()
  {
    return this.name != null && this.name.startsWith("##");
  }

  /**
   * The parts that are set, joined with dots: "cat.schema.name".
   */
  public String getFullName()
  {
    StringBuilder sb = new StringBuilder();
    for (String part : new String[] { this.catalog, this.schema, this.name }) {
      if (part != null) {
        if (sb.length() > 0)
          sb.append('.');
        sb.append(part);
      }
    }
    return sb.toString();
  }

  public void accept(Visitor visitor) throws Exception
  {
    visitor.visitTable(this);
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof TableReference))
      return false;
    TableReference other = (TableReference) o;
    return Objects.equals(this.catalog, other.catalog) && Objects.equals(this.schema, other.schema)
        && Objects.equals(this.name, other.name) && Objects.equals(this.alias, other.alias);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(this.catalog, this.schema, this.name, this.alias);
  }

  @Override
  public String toString()
  {
    return getFullName();
  }

  /**
   * The copy has its own join chain and subquery.
   */
  @Override
  public Object clone()
  {
    try {
      TableReference copy = (TableReference) super.clone();
      if (this.join != null)
        copy.join = (JoinClause) this.join.clone();
      if (this.nestedJoin != null)
        copy.nestedJoin = (TableReference) this.nestedJoin.clone();
      if (this.subquery != null)
        copy.subquery = (SelectStatement) this.subquery.clone();
      copy.adopt();
      return copy;
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e);
    }
  }

  private void adopt()
  {
    if (this.join != null)
      this.join.getTable().parent = this;
    if (this.nestedJoin != null)
      this.nestedJoin.parent = this;
  }

  public static class Builder
  {
    private final TableReference result = new TableReference();

    public Builder withAlias(String alias)
    {
      this.result.alias = alias;
      return this;
    }

    public Builder withJoin(JoinClause join)
    {
      this.result.join = join;
      return this;
    }

    public Builder withNestedJoin(TableReference nestedJoin)
    {
      this.result.nestedJoin = nestedJoin;
      return this;
    }

    public Builder withSubquery(SelectStatement subquery)
    {
      this.result.subquery = subquery;
      return this;
    }

    public Builder withOptions(GroupingSet options)
    {
      this.result.options = options;
      return this;
    }

    public Builder withCrossApply(CrossApplyEntry crossApply)
    {
      this.result.crossApply = crossApply;
      return this;
    }

    public Builder withPivot(PivotSpec pivot)
    {
      this.result.pivot = pivot;
      return this;
    }

    public Builder withTableFunction(FunctionColumn tableFunction)
    {
      this.result.tableFunction = tableFunction;
      return this;
    }

    /**
     * The reference, holding the join, subquery and the rest given (not copies).
     */
    public TableReference build()
    {
      this.result.adopt();
      return this.result;
    }
  }
}
