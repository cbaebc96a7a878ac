package PeldaDor;

/**
 * Part of a statement list that a TreeRewriter hands to its rewriteQueryUnit hook.
 */
public interface QueryUnit
{
}
