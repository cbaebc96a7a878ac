package PeldaDor;

/**
 * Builds the table references that TableResolver lists, and says which kinds it takes and which
 * nodes it skips.
 */
public interface TableNodeFactory
{
  TableReference build(TableReference node, NodeType kind);

  boolean accepts(TableReference node, NodeType kind);

  boolean skipNode(TableReference node, NodeType kind);
}
