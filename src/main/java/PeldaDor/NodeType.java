package PeldaDor;

/**
 * Kind of a table reference in a FROM clause.
 */
public enum NodeType
{
  SimpleTable, NestedJoin, NestedQuery, JoinPart, Pivot, TVF
}
