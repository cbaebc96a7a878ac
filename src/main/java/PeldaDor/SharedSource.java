package PeldaDor;

import java.util.List;

/**
 * Rows of a shared FROM table, read once by the part that produces them (the first alias that
 * reads the table) and then by the other parts.
 */
public class SharedSource
{
    final String name;
    String producerAlias;
    ColumnDescriptor[] columns;
    List<Object[]> rows;

    public SharedSource(String name)
    {
        this.name = name;
    }
}
