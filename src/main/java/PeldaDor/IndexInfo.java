package PeldaDor;

/**
 * A column of an index of a table.
 */
public class IndexInfo
{
    private final String table;
    private final String indexName;
    private final String column;
    private final boolean unique;

    public IndexInfo(String table, String indexName, String column, boolean unique)
    {
        this.table = table;
        this.indexName = indexName;
        this.column = column;
        this.unique = unique;
    }
}
