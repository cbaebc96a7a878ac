package PeldaDor;

/**
 * Tells a NodeCollector which table references to copy into its list, how, and which nested joins
 * to walk into.
 */
public interface CopyRule
{
  TableReference copy(TableReference node, NodeType type);

  boolean shouldCopy(TableReference node, NodeType type);

  boolean shouldDescend(TableReference node, NodeType type);
}
