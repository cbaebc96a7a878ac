package PeldaDor;

/**
 * The root of a tree whose columns refer to tables by table name rather than by alias.
 */
public interface TableScopeRoot extends PlanNode
{
}
