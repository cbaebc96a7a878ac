package PeldaDor;

import java.util.List;

/**
 * A GROUP BY item; a grouping set expands to the items it groups by.
 */
public interface GroupingNode extends PlanNode
{
    List<PlanNode> expand(List<PlanNode> children);
}
