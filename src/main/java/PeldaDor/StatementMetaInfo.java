package PeldaDor;

/**
 * What a prepared statement gives back without running: its result columns and the descriptors
 * of its parameters.
 */
public class StatementMetaInfo
{
    private final ColumnDescriptor[] columns;
    private final Iterable<ParamDescriptor> descriptors;

    public StatementMetaInfo(ColumnDescriptor[] columns, Iterable<ParamDescriptor> descriptors)
    {
        this.columns = columns;
        this.descriptors = descriptors;
    }

    public ColumnDescriptor[] getColumns()
    {
        return columns;
    }

    public Iterable<ParamDescriptor> getDescriptors()
    {
        return descriptors;
    }
}
