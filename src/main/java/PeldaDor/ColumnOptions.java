package PeldaDor;

/**
 * Options for writing a result into a table: the column whose largest value is tracked, and
 * flag bits (4, 8, 16 and 32 are the column data type, size, drop and name alterations).
 */
public class ColumnOptions {

    public String trackedColumn;
    public int flags;

    public ColumnOptions copy() {
        ColumnOptions copy = new ColumnOptions();
        copy.trackedColumn = trackedColumn;
        copy.flags = flags;
        return copy;
    }

    public boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }
}
