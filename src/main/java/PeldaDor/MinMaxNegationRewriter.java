/*
 * Rewrites a query tree in two ways. Binary expressions are handed to an expression simplifier. A
 * NEGATE nested inside MIN, MAX, SUM or AVG is pulled out, so MIN(NEGATE(x)) becomes
 * NEGATE(MAX(x)). Table references are walked through subqueries, which get a separate rewriter,
 * and through nested joins and join clauses. A table reference is rebuilt only when something
 * beneath it changed.
 */
package PeldaDor;

class MinMaxNegationRewriter extends TreeRewriter {

	/**
	 * Returns true for wrapped or binary expressions, searches function arguments depth-first
	 * while skipping null ones, and hands conditions to the condition helper; every other
	 * expression yields false.
	 */
	private static boolean hasBinaryExpression(Expression expr) {
		boolean result = false;
		if (expr instanceof WrappedExpression) {
			result = true;
		} else if (expr instanceof BinaryExpression) {
			result = true;
		} else {
			if (expr instanceof FunctionColumn) {
				for (Expression e : ((FunctionColumn) expr).getArguments()) {
					if (e == null)
						continue;
					result = MinMaxNegationRewriter.hasBinaryExpression(e);
					if (result)
						break;
				}
				return result;
			} else {
				if (expr instanceof Condition) {
					result = MinMaxNegationRewriter
							.hasBinaryExpressionInCondition((Condition) expr);
				}
			}
		}

		return result;
	}

	/**
	 * An operator expression checks both operands. A logical condition checks each side that is a
	 * condition or a function column, stopping at the first hit. Any other condition yields false.
	 */
	private static boolean hasBinaryExpressionInCondition(Condition cond) {
		boolean rc = false;
		if (cond instanceof OperatorExpression) {
			OperatorExpression oe = (OperatorExpression) cond;
			if (MinMaxNegationRewriter.hasBinaryExpression(oe.getLeft())
					|| MinMaxNegationRewriter.hasBinaryExpression(oe.getRight()))
				rc = true;
		} else if (cond instanceof LogicalCondition) {
			LogicalCondition range = (LogicalCondition) cond;
			if (range.getLeft() instanceof Condition)
				rc = MinMaxNegationRewriter
						.hasBinaryExpressionInCondition((Condition) range.getLeft());
			if (!rc && range.getLeft() instanceof FunctionColumn)
				rc = MinMaxNegationRewriter.hasBinaryExpression(range.getLeft());
			if (!rc && range.getRight() instanceof Condition)
				rc = MinMaxNegationRewriter
						.hasBinaryExpressionInCondition((Condition) range.getRight());
			if (!rc && range.getRight() instanceof FunctionColumn)
				rc = MinMaxNegationRewriter.hasBinaryExpression(range.getRight());
		}
		return rc;
	}

	@Override
	protected TableReference rewriteTableReference(TableReference table)
			throws Exception {
		SelectStatement queryBody = table.getSubquery();
		TableReference nestedJoin = table.getNestedJoin();
		JoinClause join = table.getJoin();
		boolean updated = false;
		// The rebuilt reference gets the same queryBody object, so only the nested rewriter's
		// return value marks the subquery as changed.
		if (queryBody != null) {
			MinMaxNegationRewriter isolatedNegator = new MinMaxNegationRewriter();
			updated = isolatedNegator
					.rewriteRequest(new StatementWrapper(queryBody));
		}
		if (nestedJoin != null) {
			TableReference revised = this.rewriteTableReference(nestedJoin);
			// Reference identity is the change signal; an unchanged child comes back as the same
			// object.
			if (revised != nestedJoin) {
				nestedJoin = revised;
				updated = true;
			}
		}
		if (join != null) {
			TableReference newTable = this.rewriteTableReference(join.getTable());
			Condition newCondition = this.rewriteCondition(join.getCondition());
			if (newTable != join.getTable()
					|| newCondition != join.getCondition()) {
				join = new JoinClause(join.getJoinType(), newTable,
						newCondition, join.isPreserved(), join.isRight());
				updated = true;
			}
		}
		// Returning the original object when nothing changed keeps the identity checks of callers
		// higher up reporting no change.
		if (updated) {
			table = TableReference.builder(table.getCatalog(),
					table.getSchema(), table.getName())
					.withAlias(table.getAlias()).withJoin(join)
					.withNestedJoin(nestedJoin).withSubquery(queryBody)
					.withOptions(table.getOptions()).withCrossApply(table.getCrossApply())
					.withPivot(table.getPivot()).build();
		}
		return table;
	}

	@Override
	protected ColumnReferenceItem rewriteColumn(
			ColumnReferenceItem item) throws Exception {
		Object result = item;
		// Order matters: a binary item is simplified as a whole first; failing that, a binary
		// inner expression is simplified and rewrapped under the item's name; only then is the
		// aggregate rule tried.
		if (MinMaxNegationRewriter.hasBinaryExpression(item)) {
			ExpressionSimplifier simplifier = new ExpressionSimplifier();
			simplifier.visit(item);
			result = (ColumnReferenceItem) simplifier.getResult();
		} else if (item.getExpression() != null
				&& MinMaxNegationRewriter.hasBinaryExpression(item
						.getExpression())) {
			ExpressionSimplifier simplifier = new ExpressionSimplifier();
			simplifier.visit(item.getExpression());
			result = new ColumnExpression(item.getName(),
					simplifier.getResult());
		} else if (ExpressionTypes.isFunctionColumn(item)) {
			FunctionColumn fn = (FunctionColumn) item;
			// Only an aggregate whose single argument is itself a function qualifies; anything
			// else is returned unchanged.
			if (1 != fn.getArguments().size()
					|| !(fn.getArguments().get(0) instanceof FunctionColumn))
				return item;
			FunctionColumn innerFn = (FunctionColumn) fn.getArguments().get(0);
			if (StringUtil.equalsName("NEGATE", innerFn.getName())) {
				// Example: for MIN(NEGATE(x)), orgCol is x and fn becomes MAX(x). NEGATE's
				// argument is then set to MAX(x), giving NEGATE(MAX(x)) under the original alias.
				// SUM and AVG keep their name: SUM(NEGATE(x)) becomes NEGATE(SUM(x)).
				Expression orgCol = innerFn.getArguments().get(0);
				if (StringUtil.equalsName("MIN", fn.getName())) {
					fn = new FunctionColumn("MAX", fn.getAlias(),
							fn.getArguments());
					fn.getArguments().set(0, orgCol);
				} else if (StringUtil.equalsName("MAX", fn.getName())) {
					fn = new FunctionColumn("MIN", fn.getAlias(),
							fn.getArguments());
					fn.getArguments().set(0, orgCol);
				} else if (StringUtil.equalsName("SUM", fn.getName()) || StringUtil.equalsName("AVG", fn.getName())) {
					fn.getArguments().set(0, orgCol);
				} else {
					// only these aggregates give the negated result of the plain argument
					return item;
				}
				innerFn.getArguments().set(0, fn);
				return new FunctionColumn("NEGATE", fn.getAlias(),
						innerFn.getArguments());
			} else {
				// An inner function other than NEGATE falls back to the default column rewrite.
				return super.rewriteColumn(item);
			}
		}
		return (ColumnReferenceItem) result;
	}

	@Override
	protected Expression rewriteExpression(Expression expr) throws Exception {
		// A binary expression is replaced by the simplifier's result and is not walked further;
		// other expressions get the default walk.
		if (expr instanceof BinaryExpression) {
			ExpressionSimplifier simplifier = new ExpressionSimplifier();
			simplifier.visit(expr);
			return simplifier.getResult();
		}
		return super.rewriteExpression(expr);
	}
}
