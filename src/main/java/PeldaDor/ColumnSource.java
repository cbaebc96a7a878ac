package PeldaDor;

/**
 * The result column a select item was made from.
 */
public class ColumnSource
{
    private final ColumnMeta2 column;

    public ColumnSource(ColumnMeta2 column)
    {
        this.column = column;
    }

    public ColumnMeta2 getColumn()
    {
        return column;
    }
}
