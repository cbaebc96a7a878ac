package PeldaDor;

/**
 * The statement an execution model runs in place of a root statement, or for a part of one.
 */
public class DerivedStatement extends NestedStatement
{
    private final CompileOptions compileOptions;
    private final PagingOptions pagingOptions;

    public DerivedStatement(PreparedStatementHandle parent, StatementContext context, BindParams parameters,
            CompileOptions compileOptions, PagingOptions pagingOptions)
    {
        super(parent, context, parameters);
        this.compileOptions = compileOptions;
        this.pagingOptions = pagingOptions;
    }

    /**
     * A FROM table marked shared is read once: the first part that reads it fills a shared
     * source, and the other parts of this statement read the rows from there.
     */
    public void setupMergeOptimization(SelectStatement select, ExecModel model)
    {
        if (select != null && select.getTable() != null && select.getTable().isShared())
        {
            addSharedSource(select.getTable().getName());
        }
    }
}
