package PeldaDor;

/**
 * A column of a table's primary key, with its position in the key (from 1).
 */
public class PrimaryKeyInfo
{
    private final String catalog;
    private final String schema;
    private final String table;
    private final String column;
    private final int keySeq;
    private final String name;

    public PrimaryKeyInfo(String catalog, String schema, String table, String column, int keySeq, String name)
    {
        this.name = name;
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
        this.column = column;
        this.keySeq = keySeq;
    }

    public String getCatalog()
    {
        return catalog;
    }

    public String getSchema()
    {
        return schema;
    }

    public String getTable()
    {
        return table;
    }

    public String getColumn()
    {
        return column;
    }

    public int getKeySeq()
    {
        return keySeq;
    }

    /**
     * The name of the key; null when the source gives it none.
     */
    public String getName()
    {
        return name;
    }
}
