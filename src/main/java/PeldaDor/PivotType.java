package PeldaDor;

/**
 * PIVOT (rows to columns) or UNPIVOT (columns to rows).
 */
public enum PivotType
{
  PIVOT, UNPIVOT
}
