package PeldaDor;

/**
 * Data of a JOIN_TYPE_CONVERSION plan change: the alias of the joined table whose outer join is
 * run as an inner join.
 */
public class JoinConversionInfo
{
    private final String tableAlias;

    public JoinConversionInfo(String tableAlias)
    {
        this.tableAlias = tableAlias;
    }

    public boolean matches(TableReference table)
    {
        return table != null && StringUtil.equalsIgnoreCase(tableAlias, table.getAlias() != null ? table.getAlias() : table.getName());
    }
}
