package PeldaDor;

/**
 * How one table of a join is read: the table and its place in the join order.
 */
public class JoinStep
{
    private final TableReference table;
    private final int index;

    public JoinStep(TableReference table, int index)
    {
        this.table = table;
        this.index = index;
    }

    public TableReference getTable()
    {
        return table;
    }

    public int getIndex()
    {
        return index;
    }
}
