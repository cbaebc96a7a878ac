package PeldaDor;

/**
 * What a prepared statement gives back without running: its result columns and the descriptors
 * of its parameters.
 */
public class StatementMetaInfo
{
    private final ColumnMeta2[] columns;
    private final Iterable<ParamDescriptor> descriptors;

    public StatementMetaInfo(ColumnMeta2[] columns, Iterable<ParamDescriptor> descriptors)
    {
        this.columns = columns;
        this.descriptors = descriptors;
    }

    public ColumnMeta2[] getColumns()
    {
        return columns;
    }

    public Iterable<ParamDescriptor> getDescriptors()
    {
        return descriptors;
    }
}
