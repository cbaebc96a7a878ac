package PeldaDor;

/**
 * Operator that joins two conditions.
 */
public enum LogicalOperator
{
  And, Or
}
