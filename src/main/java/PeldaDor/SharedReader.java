package PeldaDor;

import java.util.List;

/**
 * Reads rows held in memory: those of a shared source or those the engine produced itself.
 * Several readers may read the same rows. The values are those read from the source, so
 * getValue gives them as they are.
 */
public class SharedReader implements ExecResult
{
    private final ColumnDescriptor[] columns;
    private final List<Object[]> rows;
    private int position = -1;
    private int returned = 0;
    private int maxRows = 0;
    private RowFilter filter;

    public SharedReader(ColumnDescriptor[] columns, List<Object[]> rows)
    {
        this.columns = columns;
        this.rows = rows;
    }

    public boolean next() throws Exception
    {
        while (position + 1 < rows.size() && (maxRows <= 0 || returned < maxRows))
        {
            position++;
            if (filter == null || filter.accept(this))
            {
                returned++;
                return true;
            }
        }
        position = rows.size();
        return false;
    }

    /**
     * All the rows it reads.
     */
    public List<Object[]> getRows()
    {
        return rows;
    }

    public boolean isBeforeFirst()
    {
        return position < 0 && rows.size() > 0;
    }

    public boolean isNullAt(int columnIndex)
    {
        return getObject(columnIndex) == null;
    }

    public Object getObject(int columnIndex)
    {
        return rows.get(position)[columnIndex];
    }

    public Object getValue(int columnIndex, int sqlType)
    {
        return getObject(columnIndex);
    }

    public int getColumnCount()
    {
        return columns.length;
    }

    public ColumnDescriptor[] getColumns()
    {
        return columns;
    }

    public void applyFilter(RowFilter filter)
    {
        this.filter = filter;
    }

    public void setMaxRows(int maxRows)
    {
        this.maxRows = maxRows;
    }

    public int getUpdateCount()
    {
        return -1;
    }

    public void close()
    {
    }
}
