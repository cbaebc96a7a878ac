package PeldaDor;

/**
 * Part of a statement that a rewriter is visiting.
 */
public enum ClauseType
{
  NONE, COLUMNS, VALUES, TABLE, CRITERIA, NESTED_QUERY, GROUPBY, HAVING, WITH, ORDERBY, LIMIT, OFFSET
}
