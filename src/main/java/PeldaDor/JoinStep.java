package PeldaDor;

/**
 * How one table of a join is read: the table and its place in the join order.
 */
public class JoinStep
{
    private final QualifiedName2 table;
    private final int index;

    public JoinStep(QualifiedName2 table, int index)
    {
        this.table = table;
        this.index = index;
    }

    public QualifiedName2 getTable()
    {
        return table;
    }

    public int getIndex()
    {
        return index;
    }
}
