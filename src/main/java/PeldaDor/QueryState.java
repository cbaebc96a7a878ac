package PeldaDor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the planner knows of the query being planned: the statement, its tables in join order,
 * the columns each table's rows come ordered by at the source, and attributes planning records.
 */
public class QueryState
{
    private final StatementContext currentQuery;
    private final List<TableReference> tableSequence;
    private final Map<String, List<ColumnReferenceItem>> nativeOrderColumns;
    private final Map<String, Object> attributes = new HashMap<String, Object>();

    public QueryState(StatementContext currentQuery, List<TableReference> tableSequence,
            Map<String, List<ColumnReferenceItem>> nativeOrderColumns)
    {
        this.currentQuery = currentQuery;
        this.tableSequence = tableSequence;
        this.nativeOrderColumns = nativeOrderColumns;
    }

    public StatementContext getCurrentQuery()
    {
        return currentQuery;
    }

    public List<TableReference> getTableSequence()
    {
        return tableSequence;
    }

    /**
     * Null when the source gives the table's rows in no known order.
     */
    public List<ColumnReferenceItem> getNativeOrderColumns(String table)
    {
        return nativeOrderColumns == null ? null : nativeOrderColumns.get(table.toLowerCase());
    }

    public Map<String, Object> getAttributes()
    {
        return attributes;
    }
}
