package PeldaDor;

/**
 * Node of a statement tree that a TreeRewriter can be inside of while it rewrites.
 */
public interface ContextNode
{
}
