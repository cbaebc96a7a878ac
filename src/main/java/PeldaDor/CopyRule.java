package PeldaDor;

/**
 * Tells a NodeCollector which table references to copy into its list, how, and which nested joins
 * to walk into.
 */
public interface CopyRule
{
  QualifiedName2 copy(QualifiedName2 node, NodeType type);

  boolean shouldCopy(QualifiedName2 node, NodeType type);

  boolean shouldDescend(QualifiedName2 node, NodeType type);
}
