package PeldaDor;

import java.util.List;

/**
 * One alias's access to a shared source. The first alias to come is the producer: its reader is
 * copied into the source. Any other alias is a consumer and reads the copied rows.
 */
public class SharedResultSet
{
    private final SharedSource source;
    private final String alias;

    public SharedResultSet(NestedStatement stmt, String name, String alias, SharedSource source)
    {
        this.source = source;
        this.alias = alias;
        synchronized (source)
        {
            if (source.producerAlias == null)
            {
                source.producerAlias = alias;
            }
        }
    }

    public boolean isConsumer()
    {
        return source.rows != null && !StringUtil.equalsIgnoreCase(source.producerAlias, alias);
    }

    public ExecResult getReader()
    {
        return new SharedReader(source.columns, source.rows);
    }

    /**
     * Copies the producer's rows into the source and gives a reader over them; null when the
     * source is already filled.
     */
    public SharedReader share(ExecResult rdr) throws Exception
    {
        if (source.rows != null)
        {
            return null;
        }
        source.columns = rdr.getColumns();
        List<Object[]> rows = ExecutionNode.readRows(rdr);
        source.rows = rows;
        return new SharedReader(source.columns, rows);
    }
}
