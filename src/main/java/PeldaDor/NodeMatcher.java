package PeldaDor;

/**
 * Test of a node: match gives 0 when the node matches and -1 when it does not.
 */
public interface NodeMatcher<T>
{
  int match(T node);
}
