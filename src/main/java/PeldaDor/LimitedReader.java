/*
 * Caps a wrapped reader's rows: next() counts its calls and stops at limit without asking the
 * delegate, while values and setMaxRows pass straight through.
 */
package PeldaDor;

/**
 * Reads at most limit rows of another reader; limit 0 reads none.
 */
public class LimitedReader extends ForwardingCursor
{
    private final int limit;
    private int count = 0;

    public LimitedReader(ExecResult reader, int limit)
    {
        super(reader);
        this.limit = limit;
    }

    @Override
    public boolean next() throws Exception
    {
        // With limit 2, calls one and two reach the delegate and the third returns false without
        // moving it.
        if (count >= limit)
        {
            return false;
        }
        count++;
        return delegate.next();
    }

    public Object getValue(int columnIndex, int sqlType) throws Exception
    {
        return delegate.getValue(columnIndex, sqlType);
    }

    public void setMaxRows(int maxRows) throws Exception
    {
        delegate.setMaxRows(maxRows);
    }
}
