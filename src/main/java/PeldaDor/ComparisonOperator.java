package PeldaDor;

/**
 * Operator of a comparison condition.
 */
public enum ComparisonOperator
{
  EQUAL, SMALLER, SMALLER_EQUAL, BIGGER, BIGGER_EQUAL, IN, IS
}
