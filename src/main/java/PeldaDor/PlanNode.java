package PeldaDor;

import java.util.List;

/**
 * A node of the expression trees a SELECT is planned from: select-list, grouping, leading
 * (ordering) and trailing items. Roots are ordered by position.
 */
public interface PlanNode
{
    List<PlanElement> getChildren();

    PlanNode getParent();

    /**
     * Records a column that a "*" child expanded to; a node that keeps none ignores it.
     */
    default void addResolvedColumn(PlanElement child, ColumnNode column)
    {
    }

    String getQualifier();

    String getName();

    int getPosition();

    /**
     * Forgets what planning bound to the node, so it can be planned again.
     */
    void reset();

    default boolean isGrouping()
    {
        return false;
    }

    default boolean isLeading()
    {
        return false;
    }

    default boolean isTrailing()
    {
        return false;
    }

    boolean isHidden();

    default boolean isAuxiliary()
    {
        return false;
    }
}
