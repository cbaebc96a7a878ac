package PeldaDor;

/**
 * Receives the columns a wildcard stands for, one at a time, and the errors met while looking them
 * up.
 */
public interface ColumnCollector
{
  void collect(EvalContext context, TableReference table, ColumnReferenceItem columnPart, ColumnDescriptor column);

  void collectError(EvalContext context, TableReference table, ColumnReferenceItem column, FunctionException ex, boolean[] flags);
}
