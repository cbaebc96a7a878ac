package PeldaDor;

import java.sql.Types;
import java.util.ArrayList;

/**
 * The table a query without a table reads from: DUMMY, one column DUMMY. The engine answers its
 * metadata itself.
 */
public class VirtualTable
{
    public static final String NAME = "DUMMY";

    public static boolean matches(String table)
    {
        return NAME.equalsIgnoreCase(table);
    }

    public static TableInfo getTableInfo()
    {
        return new TableInfo(null, null, NAME, "TABLE", null, null, false, null);
    }

    /**
     * A reader without rows whose columns are the table's.
     */
    public static ExecResult getSchemaReader()
    {
        return new SharedReader(new ColumnDescriptor[] { new ColumnDescriptor(NAME, Types.VARCHAR) }, new ArrayList<Object[]>());
    }
}
