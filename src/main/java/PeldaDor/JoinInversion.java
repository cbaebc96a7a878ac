package PeldaDor;

/**
 * Data of a JOIN_INVERSION plan change: the alias of the joined table the join is driven from
 * instead of the table before it.
 */
public class JoinInversion
{
    private final String tableAlias;

    public JoinInversion(String tableAlias)
    {
        this.tableAlias = tableAlias;
    }

    public boolean matches(TableReference table)
    {
        return table != null && StringUtil.equalsIgnoreCase(tableAlias, table.getAlias() != null ? table.getAlias() : table.getName());
    }
}
