package PeldaDor;

/**
 * Operator that joins the two selects of a set operation.
 */
public enum SetOperator
{
  UNION, UNION_ALL, EXCEPT, INTERSECT
}
