package PeldaDor;

/**
 * Takes the aliases off the plain columns of a query's select list, so the source gets the
 * columns by their names. Only the top select is changed; subqueries keep theirs.
 */
public class AliasRemover
{
    private final StatementWrapper query;
    private final boolean includeSubqueries;

    public AliasRemover(StatementWrapper query, boolean includeSubqueries)
    {
        this.query = query;
        this.includeSubqueries = includeSubqueries;
    }

    /**
     * True when an alias was taken off.
     */
    public boolean removeAliases(StatementWrapper query)
    {
        SelectStatement select = query.getSelect();
        if (select == null || select.getColumns() == null)
        {
            return false;
        }
        boolean removed = false;
        ItemList<ColumnReferenceItem> columns = select.getColumns();
        for (int i = 0; i < columns.size(); i++)
        {
            ColumnReferenceItem item = columns.get(i);
            if (item instanceof ColumnExpression && item.getExpression() == null && item.getAlias() != null
                    && !"*".equals(item.getName()))
            {
                columns.set(i, new ColumnExpression(item.getTable(), item.getName(), null));
                removed = true;
            }
        }
        return removed;
    }
}
