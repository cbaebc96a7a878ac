package PeldaDor;

/**
 * A column of a foreign key: the referenced (parent) table's column and the referencing table's.
 */
public class ForeignKeyInfo
{
    private final String parentTable;
    private final String parentColumn;
    private final String foreignTable;
    private final String foreignColumn;
    private final int keySeq;

    public ForeignKeyInfo(String parentTable, String parentColumn, String foreignTable, String foreignColumn, int keySeq)
    {
        this.parentTable = parentTable;
        this.parentColumn = parentColumn;
        this.foreignTable = foreignTable;
        this.foreignColumn = foreignColumn;
        this.keySeq = keySeq;
    }
}
