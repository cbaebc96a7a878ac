package PeldaDor;

/**
 * Node of an expression prepared for evaluation on the rows of a result.
 */
public interface EvaluationNode
{
  Object evaluate(ExpressionContext xc, ExecResult rs) throws Exception;

  TypeDescriptor resolveType(ExpressionContext xc) throws Exception;
}
