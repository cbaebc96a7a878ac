package PeldaDor;

/**
 * The result column a select item was made from.
 */
public class ColumnSource
{
    private final ColumnDescriptor column;

    public ColumnSource(ColumnDescriptor column)
    {
        this.column = column;
    }

    public ColumnDescriptor getColumn()
    {
        return column;
    }
}
