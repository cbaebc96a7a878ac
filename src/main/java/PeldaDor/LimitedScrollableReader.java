package PeldaDor;

/**
 * Reads at most limit rows of a scrollable reader, and is scrollable itself.
 */
public class LimitedScrollableReader extends LimitedReader implements ScrollableReader
{
    public LimitedScrollableReader(ScrollableReader reader, int limit)
    {
        super(reader, limit);
    }
}
