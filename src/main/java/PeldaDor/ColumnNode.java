package PeldaDor;

/**
 * A column in a plan tree, bound to the metadata of its table's column while planning.
 */
public interface ColumnNode extends PlanElement
{
    TableReference getTableRef();

    String getColumnName();

    /**
     * The column's name in the source when it differs from the name written in the query.
     */
    String getSourceName();

    boolean hasSourceName();

    boolean isPseudoColumn();

    boolean isServerFunction();

    boolean isComputed();

    boolean needsContext();

    void attachContext(PlanContext context);

    ColumnNode copy();

    /**
     * Binds the node to the result column at index.
     */
    void bind(int index, ColumnDescriptor column);

    StringBuilder appendTo(StringBuilder sb);
}
