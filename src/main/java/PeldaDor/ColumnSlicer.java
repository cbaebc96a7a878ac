package PeldaDor;

import java.util.List;

/**
 * The slicer of a SELECT wider than the source takes: its select items, each under a name of its
 * own, go in slices of as many items as the source takes besides the key columns of the tables.
 */
class ColumnSlicer extends QuerySlicer
{
  private final DriverConnectionBase connection;
  private final int width;
  /** The slices and their aliases, as splitSlices made them. */
  final List<ItemList<ColumnReferenceItem>> slices = new java.util.ArrayList<ItemList<ColumnReferenceItem>>();
  final List<String> aliases = new java.util.ArrayList<String>();

  public ColumnSlicer(RewriteContext query, DriverConnectionBase connection, int width)
  {
    super(query, connection);
    this.connection = connection;
    this.width = width;
  }

  /**
   * Each item gets a name of its own: its alias, else its name, numbered after the first. With one
   * table, its plain columns (those ColumnOnlyFilter keeps) are qualified with it, so that a key
   * column among the items is known as one.
   */
  @Override
  protected void prepareQuery(SelectStatement source) throws Exception
  {
    TableReference only = source.getQueries().size() == 1 && ((ScopeContext) source).getTables().size() == 1
        && source.getTable().getJoin() == null ? source.getTable() : null;
    java.util.HashSet<String> names = new java.util.HashSet<String>();
    ItemList<ColumnReferenceItem> items = source.getColumns();
    ScopeContext columns = new ScopeContext(null);
    columns.setColumns(new ItemList<ColumnReferenceItem>(items.toArray(new ColumnReferenceItem[0])));
    new ColumnOnlyFilter().rewriteRequest(new StatementWrapper(columns));
    for (int i = 0; i < items.size(); i++)
    {
      ColumnReferenceItem item = items.get(i);
      String name = item.getAlias() != null ? item.getAlias() : item.getName();
      String unique = name;
      for (int k = 2; !names.add(unique.toUpperCase()); k++)
        unique = name + "_" + k;
      items.set(i, only != null && columns.getColumns().contains(item)
          ? new ColumnExpression(only, item.getName(), unique) : new ColumnBuilder().from(item).alias(unique).build());
    }
  }

  @Override
  protected void splitSlices(ScopeContext source, List<ItemList<ColumnReferenceItem>> result, List<String> aliases) throws Exception
  {
    int keys = 0;
    for (TableReference item : source.getTables())
      for (TableReference t : SqlHelper.getJoinedTables(item))
        for (ColumnDescriptor c : connection.getColumns(t.getCatalog(), t.getSchema(), t.getName()))
          keys += c.isKey() ? 1 : 0;
    int size = Math.max(1, this.width - keys);
    for (int i = 0; i < source.getColumns().size(); i += size)
    {
      ItemList<ColumnReferenceItem> slice = new ItemList<ColumnReferenceItem>();
      slice.addAll(source.getColumns().subList(i, Math.min(i + size, source.getColumns().size())));
      result.add(slice);
      aliases.add(aliasFor(result.size()));
    }
    this.slices.addAll(result);
    this.aliases.addAll(aliases);
  }
}
