package PeldaDor;

/**
 * The plan nodes that refer to one table, keyed by table in the planner's table order.
 */
public interface NodeGroup
{
    Iterable<Object> getNodes();
}
