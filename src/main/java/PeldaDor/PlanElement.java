package PeldaDor;

/**
 * A plan node that is an element of another node's children.
 */
public interface PlanElement extends PlanNode
{
}
