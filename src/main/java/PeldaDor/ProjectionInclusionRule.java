package PeldaDor;

/**
 * Says whether a column is listed when a wildcard is expanded.
 */
public interface ProjectionInclusionRule
{
  boolean includes(ColumnDescriptor column, EvalContext context, DriverConnectionBase connection);
}
