/*
 * Holds a SELECT block whose FROM list is a list of table references, each heading a join chain.
 * getTable and setTable act only on the first item, while findTable searches every item and its
 * joins. copyFrom replaces each table by its clone() but keeps the same distinctOn and trailer
 * objects. clone builds on copyFrom.
 */
package PeldaDor;

/**
 * One SELECT block: the select list, the FROM list (comma-separated items, each with its join
 * chain), the clauses of SelectStatement, the WINDOW list, DISTINCT ON and a trailer (text after
 * the statement that the source's syntax keeps).
 */
public class ScopeContext extends SelectStatement
{
  /**
   * Never null: the constructor and setTables turn null into an empty list, and copyFrom assigns a
   * new one, so getTable and findTable iterate without checks.
   */
  private ItemList<TableReference> tables = new ItemList<TableReference>();
  private ItemList<Object> windows = new ItemList<Object>();
  private Object distinctOn;
  private Object trailer;

  public ScopeContext(ConnectionContext context)
  {
    super(context);
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public ScopeContext(ItemList columns, Condition where, Condition having, ItemList groupBy, ItemList<OrderByItem> orderBy,
      Object distinctOn, ItemList<TableReference> tables, ItemList windows, boolean distinct, Expression limit,
      Expression offset, String[] hints, Object settings)
  {
    setColumns(columns);
    setWhere(where);
    setHaving(having);
    setGroupBy(groupBy, null);
    setOrderBy(orderBy);
    this.distinctOn = distinctOn;
    setTables(tables);
    // A null window list becomes empty, so getWindowList never returns null.
    this.windows = windows == null ? new ItemList<Object>() : windows;
    setDistinct(distinct);
    setLimit(limit);
    setOffset(offset);
    setSyntax(hints, settings);
  }

  public ItemList<TableReference> getTables()
  {
    return this.tables;
  }

  public void setTables(ItemList<TableReference> tables)
  {
    this.tables = tables == null ? new ItemList<TableReference>() : tables;
  }

  /**
   * The first item of the FROM list.
   */
  @Override
  public TableReference getTable()
  {
    return this.tables.isEmpty() ? null : this.tables.get(0);
  }

  @Override
  public void setTable(TableReference table)
  {
    // Null clears the whole FROM list, not just the first item; otherwise item 0 is replaced or
    // added and later items are kept.
    if (table == null)
      this.tables.clear();
    else if (this.tables.isEmpty())
      this.tables.add(table);
    else
      this.tables.set(0, table);
  }

  /**
   * The name the first table is known by in the statement: its alias, else its name.
   */
  public String getTargetName()
  {
    TableReference table = getTable();
    // FROM orders o gives "o", FROM orders gives "orders", and an empty FROM list gives null.
    return table == null ? null : table.hasAlias() ? table.getAlias() : table.getName();
  }

  public ItemList<Object> getWindowList()
  {
    return this.windows;
  }

  public Object getDistinctOn()
  {
    return this.distinctOn;
  }

  public Object getTrailer()
  {
    return this.trailer;
  }

  public void setTrailer(Object trailer)
  {
    this.trailer = trailer;
  }

  @Override
  public TableReference findTable(String name)
  {
    // Walks each FROM item, then its joins via getJoin().getTable(), matching alias or name; the
    // first match in that order wins.
    for (TableReference table : this.tables)
      for (TableReference t = table; t != null; t = t.getJoin() == null ? null : t.getJoin().getTable())
        if (StringUtil.namesEqual(t.getAlias(), name) || StringUtil.namesEqual(t.getName(), name))
          return t;
    return null;
  }

  @Override
  protected void copyFrom(Statement statement)
  {
    super.copyFrom(statement);
    ScopeContext other = (ScopeContext) statement;
    // The copy gets a new table list holding each source table's clone(), and a new window list
    // filled with the source's items.
    this.tables = new ItemList<TableReference>();
    for (TableReference table : other.tables)
      this.tables.add((TableReference) table.clone());
    this.windows = new ItemList<Object>();
    this.windows.addAll(other.windows);
    this.distinctOn = other.distinctOn;
    this.trailer = other.trailer;
  }

  @Override
  public Object clone()
  {
    // The copy is built with a null connection context and takes everything else through copyFrom,
    // which fills the SelectStatement part first.
    ScopeContext copy = new ScopeContext(null);
    copy.copyFrom(this);
    return copy;
  }
}
