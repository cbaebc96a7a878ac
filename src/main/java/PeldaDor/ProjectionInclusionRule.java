package PeldaDor;

/**
 * Says whether a column is listed when a wildcard is expanded.
 */
public interface ProjectionInclusionRule
{
  boolean includes(ColumnMeta2 column, EvalContext context, DriverConnectionBase connection);
}
