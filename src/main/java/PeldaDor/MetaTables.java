package PeldaDor;

/**
 * The driver's own system tables (sys_...), which meta queries read.
 */
public class MetaTables
{
    public static boolean isMetaTable(String catalog, String schema, String name)
    {
        return name != null && name.toLowerCase().startsWith("sys_");
    }
}
