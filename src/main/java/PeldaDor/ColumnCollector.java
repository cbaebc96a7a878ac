package PeldaDor;

/**
 * Receives the columns a wildcard stands for, one at a time, and the errors met while looking them
 * up.
 */
public interface ColumnCollector
{
  void collect(EvalContext context, QualifiedName2 table, ColumnReferenceItem columnPart, ColumnDescriptor column);

  void collectError(EvalContext context, QualifiedName2 table, ColumnReferenceItem column, FunctionException ex, boolean[] flags);
}
