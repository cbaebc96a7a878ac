package PeldaDor;

/**
 * A select nested in another query's FROM, as a derived table: its scope is the select that is
 * run for it.
 */
public class NestedSelect extends SelectStatement
{
    public enum Mode
    {
        /** The nested select is run before the query that reads it. */
        Immediate
    }

    private final ScopeContext scope;
    private final boolean correlated;
    private final Mode mode;

    public NestedSelect(ScopeContext scope, boolean correlated, Mode mode)
    {
        super(scope.getContext());
        this.scope = scope;
        this.correlated = correlated;
        this.mode = mode;
    }

    @Override
    public ItemList<ColumnReferenceItem> getColumns()
    {
        return scope.getColumns();
    }

    @Override
    public TableReference getTable()
    {
        return scope.getTable();
    }

    /**
     * True when the nested select reads the table, by alias or name, in its FROM or joins.
     */
    public boolean containsTable(TableReference table)
    {
        return scope.findTable(table.getAlias() != null ? table.getAlias() : table.getName()) != null;
    }

    @Override
    public Object clone()
    {
        return new NestedSelect((ScopeContext) scope.clone(), correlated, mode);
    }
}
