package PeldaDor;

/**
 * Callback of ExpressionUtils.rewriteExpression: says whether it rewrites a node and gives the
 * node's replacement.
 */
public interface RewriteRule
{
  boolean applies(Expression expression, Expression parent);

  Expression apply(Expression expression, Expression parent);
}
