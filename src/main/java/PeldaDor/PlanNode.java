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
     * Records a column that a "*" child expanded to.
     */
    void addResolvedColumn(PlanElement child, ColumnNode column);

    String getQualifier();

    String getName();

    int getPosition();

    /**
     * Forgets what planning bound to the node, so it can be planned again.
     */
    void reset();

    boolean isGrouping();

    boolean isLeading();

    boolean isTrailing();

    boolean isHidden();

    boolean isAuxiliary();
}
