package PeldaDor;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the planner for names in a query.
 */
public class SqlHelper
{
    /**
     * A column name that fits several columns is an error.
     */
    public static void reportDuplicate(String name, String table) throws Exception
    {
        throw ErrorFactory.create(new ErrorInfo(393217, "Ambiguous column name '" + name + "'"));
    }

    /**
     * The table and the tables joined to it, in join order.
     */
    public static Iterable<TableReference> getJoinedTables(TableReference table)
    {
        List<TableReference> tables = new ArrayList<TableReference>();
        for (TableReference t = table; t != null; t = t.getJoin() == null ? null : t.getJoin().getTable())
        {
            tables.add(t);
        }
        return tables;
    }

    public static boolean isAggregateFunction(String name)
    {
        return StringUtil.containsIgnoreCase(FunctionNames.NAMES, name) && !"JSON_EXTRACT".equalsIgnoreCase(name);
    }
}
