package PeldaDor;

/**
 * A composite node inside a nested query; its columns are tracked with the node.
 */
public interface NestedCompositeNode extends CompositeNode
{
}
