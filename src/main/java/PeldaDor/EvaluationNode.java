package PeldaDor;

/**
 * Node of an expression prepared for evaluation on the rows of a result.
 */
public interface EvaluationNode
{
  Object evaluate(ExecutionContext2 xc, ExecResult rs) throws Exception;

  TypeDescriptor resolveType(ExecutionContext2 xc) throws Exception;
}
