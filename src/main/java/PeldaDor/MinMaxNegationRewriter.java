package PeldaDor;

class MinMaxNegationRewriter extends TreeRewriter {

	private static boolean hasNestedSelect(Expression expr) {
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
					result = MinMaxNegationRewriter.hasNestedSelect(e);
					if (result)
						break;
				}
				return result;
			} else {
				if (expr instanceof Condition) {
					result = MinMaxNegationRewriter
							.hasNestedSelectInCondition((Condition) expr);
				}
			}
		}

		return result;
	}

	private static boolean hasNestedSelectInCondition(Condition cond) {
		boolean rc = false;
		if (cond instanceof OperatorExpression) {
			OperatorExpression oe = (OperatorExpression) cond;
			if (MinMaxNegationRewriter.hasNestedSelect(oe.getLeft())
					|| MinMaxNegationRewriter.hasNestedSelect(oe.getRight()))
				rc = true;
		} else if (cond instanceof RangeExpression) {
			RangeExpression be = (RangeExpression) cond;
			if (be.getLeft() instanceof Condition)
				rc = MinMaxNegationRewriter
						.hasNestedSelectInCondition((Condition) be.getLeft());
			if (!rc && be.getLeft() instanceof FunctionColumn)
				rc = MinMaxNegationRewriter.hasNestedSelect(be.getLeft());
			if (!rc && be.getRight() instanceof Condition)
				rc = MinMaxNegationRewriter
						.hasNestedSelectInCondition((Condition) be.getRight());
			if (!rc && be.getRight() instanceof FunctionColumn)
				rc = MinMaxNegationRewriter.hasNestedSelect(be.getRight());
		}
		return rc;
	}

	@Override
	protected TableReference rewriteSelect(TableReference nameTuple)
			throws Exception {
		SelectStatement queryBody = nameTuple.getSubquery();
		TableReference currentTable = nameTuple.getNestedJoin();
		QueryHint join = nameTuple.getJoin();
		boolean updated = false;
		if (queryBody != null) {
			MinMaxNegationRewriter isolatedNegator = new MinMaxNegationRewriter();
			boolean rc = isolatedNegator
					.rewriteRequest(new StatementWrapper(queryBody));
			updated = rc;
		}
		if (currentTable != null) {
			TableReference revised = this.rewriteSelect(currentTable);
			if (revised != currentTable) {
				currentTable = revised;
				updated = true;
			}
		}
		if (join != null) {
			TableReference originalTable = this.rewriteSelect(join.getTable());
			Condition originalPred = this.rewriteCondition(join.getCondition());
			if (originalTable != join.getTable()
					|| originalPred != join.getCondition()) {
				join = new QueryHint(join.getJoinType(), originalTable,
						originalPred, join.isPreserved(), join.isRight());
				updated = true;
			}
		}
		if (updated) {
			nameTuple = TableReference.builder(nameTuple.getCatalog(),
					nameTuple.getSchema(), nameTuple.getName())
					.withAlias(nameTuple.getAlias()).withJoin(join)
					.withNestedJoin(currentTable).withSubquery(queryBody)
					.withOptions(nameTuple.getOptions()).withCrossApply(nameTuple.getCrossApply())
					.withPivot(nameTuple.getPivot()).build();
		}
		return nameTuple;
	}

	@Override
	protected ColumnReferenceItem rewriteColumn(
			ColumnReferenceItem item) throws Exception {
		Object result = item;
		if (MinMaxNegationRewriter.hasNestedSelect(item)) {
			ExpressionSimplifier simplifier = new ExpressionSimplifier();
			simplifier.visit(item);
			result = (ColumnReferenceItem) simplifier.getResult();
		} else if (item.getExpression() != null
				&& MinMaxNegationRewriter.hasNestedSelect(item
						.getExpression())) {
			ExpressionSimplifier simplifier = new ExpressionSimplifier();
			simplifier.visit(item.getExpression());
			result = new ColumnExpression(item.getName(),
					simplifier.getResult());
		} else if (ExpressionTypes.isFunctionColumn(item)) {
			FunctionColumn fn = (FunctionColumn) item;
			if (1 != fn.getArguments().size()
					|| !(fn.getArguments().get(0) instanceof FunctionColumn))
				return item;
			FunctionColumn nefn = (FunctionColumn) fn.getArguments().get(0);
			if (StringUtil.equalsName("NEGATE", nefn.getName())) {
				Expression orgCol = nefn.getArguments().get(0);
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
				nefn.getArguments().set(0, fn);
				return new FunctionColumn("NEGATE", fn.getAlias(),
						nefn.getArguments());
			} else {
				return super.rewriteColumn(item);
			}
		}
		return (ColumnReferenceItem) result;
	}

	@Override
	protected Expression rewriteExpression(Expression expr) throws Exception {
		if (expr instanceof BinaryExpression) {
			ExpressionSimplifier eccm = new ExpressionSimplifier();
			eccm.visit(expr);
			return eccm.getResult();
		}
		return super.rewriteExpression(expr);
	}
}
