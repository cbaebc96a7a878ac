/*
 * Rewrites an expression tree from the leaves up. visit stores the rewritten tree and getResult
 * hands it back, so getResult is null before the first visit. simplify recurses into wrapped
 * expressions, both sides of binary expressions and function arguments, and returns every other
 * kind as it is.
 */
package PeldaDor;

/**
 * Carries negations out of MIN and MAX inside an expression: MIN(NEGATE(x)) becomes NEGATE(MAX(x))
 * and MAX(NEGATE(x)) becomes NEGATE(MIN(x)), in every operand and argument. Unchanged parts keep
 * their identity.
 */
public class ExpressionSimplifier
{
  /**
   * Holds the output of the last visit; each visit replaces it.
   */
  private Expression result;

  public void visit(Expression expr)
  {
    this.result = simplify(expr);
  }

  public Expression getResult()
  {
    return this.result;
  }

  private static Expression simplify(Expression expr)
  {
    if (expr instanceof WrappedExpression) {
      WrappedExpression wrapped = (WrappedExpression) expr;
      Expression inner = simplify(wrapped.getChild());
      // Comparing by reference lets an untouched subtree return the original object instead of a
      // copy.
      if (inner == wrapped.getChild())
        return expr;
      return new WrappedExpression(wrapped.getName(), (BinaryExpression) inner, wrapped.isAliased());
    }
    if (expr instanceof BinaryExpression) {
      BinaryExpression binary = (BinaryExpression) expr;
      Expression left = simplify(binary.getLeft());
      Expression right = simplify(binary.getRight());
      if (left == binary.getLeft() && right == binary.getRight())
        return expr;
      return new BinaryExpression(binary.getOperator(), left, right);
    }
    if (expr instanceof FunctionColumn) {
      FunctionColumn fn = (FunctionColumn) expr;
      ItemList<Expression> args = new ItemList<Expression>();
      boolean changed = false;
      for (Expression arg : fn.getArguments()) {
        Expression newArg = simplify(arg);
        changed |= newArg != arg;
        args.add(newArg);
      }
      // Example: in MIN(MAX(NEGATE(x))) the argument is rewritten first, to NEGATE(MIN(x)); the
      // call then matches here and becomes NEGATE(MAX(MIN(x))).
      String swapped = StringUtil.equalsName("MIN", fn.getName()) ? "MAX" : StringUtil.equalsName("MAX", fn.getName()) ? "MIN" : null;
      // Only a single argument that is itself a one-argument NEGATE call qualifies, and the new
      // NEGATE takes the alias of the MIN or MAX call.
      if (swapped != null && args.size() == 1 && args.get(0) instanceof FunctionColumn
          && StringUtil.equalsName("NEGATE", ((FunctionColumn) args.get(0)).getName())
          && ((FunctionColumn) args.get(0)).getArguments().size() == 1) {
        ItemList<Expression> inner = new ItemList<Expression>();
        inner.add(((FunctionColumn) args.get(0)).getArguments().get(0));
        ItemList<Expression> outer = new ItemList<Expression>();
        outer.add(new FunctionColumn(swapped, inner));
        return new FunctionColumn("NEGATE", fn.getAlias(), outer);
      }
      if (changed)
        return new FunctionColumn(fn.getName(), fn.getAlias(), args, fn.isAliased(), fn.getBinding(), fn.getDistinct());
    }
    return expr;
  }
}
