/*
 * Holds one row of foreign key metadata as final values. Each key column is a separate instance,
 * and the columns of one key are told apart by keySeq. The parent side is the referenced table and
 * the foreign side is the referencing one.
 */
package PeldaDor;

/**
 * A column of a foreign key: the referenced (parent) table's column and the referencing table's,
 * its position in the key (from 1), the key's names and its update and delete rules
 * (java.sql.DatabaseMetaData.importedKeyCascade...).
 */
public class ForeignKeyInfo
{
    private final String parentCatalog;
    private final String parentSchema;
    private final String parentTable;
    private final String parentColumn;
    private final String foreignCatalog;
    private final String foreignSchema;
    private final String foreignTable;
    private final String foreignColumn;
    /**
     * Position of this column in a multi-column key, counted from 1: a key on (a, b) gives a
     * keySeq 1 and b keySeq 2.
     */
    private final int keySeq;
    private final String name;
    private final String parentKeyName;
    /**
     * Both rules are plain ints, and they are stored without any check that they are among the
     * DatabaseMetaData constants.
     */
    private final int updateRule;
    private final int deleteRule;

    public ForeignKeyInfo(String parentCatalog, String parentSchema, String parentTable, String parentColumn,
            String foreignCatalog, String foreignSchema, String foreignTable, String foreignColumn, int keySeq,
            String name, String parentKeyName, int updateRule, int deleteRule)
    {
        this.parentCatalog = parentCatalog;
        this.parentSchema = parentSchema;
        this.parentTable = parentTable;
        this.parentColumn = parentColumn;
        this.foreignCatalog = foreignCatalog;
        this.foreignSchema = foreignSchema;
        this.foreignTable = foreignTable;
        this.foreignColumn = foreignColumn;
        this.keySeq = keySeq;
        this.name = name;
        this.parentKeyName = parentKeyName;
        this.updateRule = updateRule;
        this.deleteRule = deleteRule;
    }

    public String getParentCatalog() { return parentCatalog; }
    public String getParentSchema() { return parentSchema; }
    public String getParentTable() { return parentTable; }
    public String getParentColumn() { return parentColumn; }
    public String getForeignCatalog() { return foreignCatalog; }
    public String getForeignSchema() { return foreignSchema; }
    public String getForeignTable() { return foreignTable; }
    public String getForeignColumn() { return foreignColumn; }
    public int getKeySeq() { return keySeq; }
    public String getName() { return name; }
    public String getParentKeyName() { return parentKeyName; }
    public int getUpdateRule() { return updateRule; }
    public int getDeleteRule() { return deleteRule; }
}
