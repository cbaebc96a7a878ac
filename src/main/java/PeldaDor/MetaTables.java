package PeldaDor;

/**
 * The driver's own tables, which meta queries read: the system tables sys_sqlinfo and
 * sys_schema_files (other sys_ names are the source's), DUMMY and INFORMATION_SCHEMA.PARAMETERS
 * and TABLE_CONSTRAINTS.
 */
public class MetaTables
{
    public static boolean isMetaTable(String catalog, String schema, String name)
    {
        if (name != null && "INFORMATION_SCHEMA".equalsIgnoreCase(schema))
            return name.equalsIgnoreCase("PARAMETERS") || name.equalsIgnoreCase("TABLE_CONSTRAINTS");
        return name != null && (name.equalsIgnoreCase("sys_sqlinfo") || name.equalsIgnoreCase("sys_schema_files") || VirtualTable.matches(name));
    }
}
