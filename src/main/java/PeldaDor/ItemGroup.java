package PeldaDor;

/**
 * A group of plan nodes, such as the expansion of a grouping set.
 */
public interface ItemGroup extends PlanNode
{
    Iterable<PlanNode> getNodes();
}
