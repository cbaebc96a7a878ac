package PeldaDor;

/**
 * Result of a modification: no rows, only the number of rows changed.
 */
public class UpdateCountReader extends ForwardingCursor
{
    private final int updateCount;

    public UpdateCountReader(int updateCount)
    {
        this.updateCount = updateCount;
    }

    @Override
    public ColumnDescriptor[] getColumns()
    {
        return new ColumnDescriptor[0];
    }

    @Override
    public int getUpdateCount()
    {
        return updateCount;
    }

    public Object getValue(int columnIndex, int sqlType)
    {
        return null;
    }

    public void setMaxRows(int maxRows)
    {
    }
}
