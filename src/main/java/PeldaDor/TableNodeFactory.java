package PeldaDor;

/**
 * Builds the table references that TableResolver lists, and says which kinds it takes and which
 * nodes it skips.
 */
public interface TableNodeFactory
{
  QualifiedName2 build(QualifiedName2 node, NodeType kind);

  boolean accepts(QualifiedName2 node, NodeType kind);

  boolean skipNode(QualifiedName2 node, NodeType kind);
}
