package PeldaDor;

/**
 * A named scope that a nested column reference points into.
 */
public interface NestedScope
{
  String getScopeName();
}
