package PeldaDor;

/**
 * A node planned with the select list that is not part of it, such as a column a filter needs.
 */
public interface ExtraNode extends PlanNode
{
}
