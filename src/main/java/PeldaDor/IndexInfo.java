/*
 * Holds one row of index metadata as final values: an index over several columns has one instance
 * per column, told apart by ordinal.
 */
package PeldaDor;

/**
 * A column of an index of a table, at its position in the index (from 1).
 */
public class IndexInfo
{
    private final String catalog;
    private final String schema;
    private final String table;
    private final String indexName;
    private final String column;
    /**
     * Kept on every column row; nothing here checks that the rows of one index agree on it.
     */
    private final boolean unique;
    private final int ordinal;

    public IndexInfo(String catalog, String schema, String table, String indexName, String column, boolean unique, int ordinal)
    {
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
        this.indexName = indexName;
        this.column = column;
        this.unique = unique;
        this.ordinal = ordinal;
    }

    public String getCatalog() { return catalog; }
    public String getSchema() { return schema; }
    public String getTable() { return table; }
    public String getIndexName() { return indexName; }
    public String getColumn() { return column; }
    public boolean isUnique() { return unique; }
    public int getOrdinal() { return ordinal; }
}
