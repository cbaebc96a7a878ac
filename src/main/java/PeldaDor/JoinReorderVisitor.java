package PeldaDor;

import java.util.List;

public class JoinReorderVisitor extends BaseVisitor {

	public JoinReorderVisitor(BaseVisitor delegate, List<Exception> errors) {
		super(delegate, errors);
	}

	@Override
	public void rewrite(Statement request, RewriteOptions options,
			RewriteState state) throws Exception {
		if (request instanceof JoinStatement) {
			this.rewrite(
					((JoinStatement) request).getLeft(),
					options, state);
			this.rewrite(
					((JoinStatement) request).getRight(),
					options, state);
			return;
		}
		ScopeContext scope = (ScopeContext) request;
		if (scope.getSelectNode() == null) {
			return;
		}
		JoinPrepVisitor prep = new JoinPrepVisitor(this,
				this.delegate, options, state);
		prep.visit(scope);
		boolean allInnerJoins = true;
		ExpressionList<QueryHint> origHints = scope.getJoins();
		ExpressionList<QualifiedName2> tables = new ExpressionList<QualifiedName2>();
		ExpressionList<Condition> joinConds = new ExpressionList<Condition>();
		QualifiedName2 originalQN = scope.getSelectNode();
		QualifiedName2 originalClone = QualifiedName2
				.create(originalQN.getHints(), originalQN.getSelection(),
						originalQN.getSource())
				.alias(originalQN.getAlias()).join(null).nested(null)
				.queryBody(originalQN.getQueryBody())
				.order(originalQN.getOrder()).limit(originalQN.getLimit())
				.offset(originalQN.getOffset()).build();
		tables.add(originalClone);
		for (QueryHint queryHint : origHints) {
			if (queryHint.getJoinType() != JoinType.INNER
					&& queryHint.getJoinType() != JoinType.NATURAL
					|| queryHint.getTable().isSubquery()) {
				allInnerJoins = false;
				break;
			}
			QualifiedName2 qn = queryHint.getTable();
			QualifiedName2 qnClone = QualifiedName2
					.create(qn.getHints(), qn.getSelection(),
							qn.getSource()).alias(qn.getAlias())
					.join(null).nested(null)
					.queryBody(qn.getQueryBody())
					.order(qn.getOrder()).limit(qn.getLimit())
					.offset(qn.getOffset()).build();
			tables.add(qnClone);
			joinConds.add(queryHint.getCondition());
		}
		if (!allInnerJoins) {
			return;
		}
		ExpressionList<OperatorExpression> equalities = new ExpressionList<OperatorExpression>();
		ExpressionList<Condition> theRest = new ExpressionList<Condition>();
		ExpressionUtils.extractEqualities(request.getWhere(), equalities,
				theRest);
		if (tables.size() < 2 || equalities.size() == 0) {
			return;
		}
		QualifiedName2 newRoot = tables.get(0);
		int i = 0;
		while (i < tables.size() - 1) {
			Condition cond = ExpressionUtils.combineAnd(joinConds.get(i),
					this.findJoinPredicate(equalities, 0, i, i + 1, tables));
			newRoot = ExpressionUtils.replaceFilter(newRoot,
					tables.get(i + 1), JoinType.INNER, false, false, cond);
			++i;
		}
		Condition finalClause = null;
		theRest.addAll(equalities);
		for (Condition expr : theRest) {
			finalClause = finalClause == null ? expr : new RangeExpression(
					finalClause, BinaryOperator.And, expr);
		}
		request.setSelectNode(newRoot);
		request.setWhere(finalClause);
	}

	private OperatorExpression findJoinPredicate(
			ExpressionList<OperatorExpression> equalities, int start, int end,
			int pos, ExpressionList<QualifiedName2> tables) {
		QualifiedName2 right = tables.get(pos);
		int i = start;
		while (i <= end) {
			QualifiedName2 left = tables.get(i);
			OperatorExpression jumble = this.removeMatchingPredicate(
					equalities, left, right);
			if (jumble != null) {
				return jumble;
			}
			++i;
		}
		return null;
	}

	private OperatorExpression removeMatchingPredicate(
			ExpressionList<OperatorExpression> equalities,
			QualifiedName2 leftTable, QualifiedName2 rightTable) {
		int matchPos = -1;
		int i = 0;
		while (i < equalities.size()) {
			Expression expr = equalities.get(i).getLeft();
			QualifiedName2 left = ((ColumnExpression) expr).getTable();
			expr = equalities.get(i).getRight();
			QualifiedName2 right = ((ColumnExpression) expr).getTable();
			if (StringUtil.equalsName(left.getAlias(),
					leftTable.getAlias())
					&& StringUtil.equalsName(
							right.getAlias(), rightTable.getAlias())) {
				matchPos = i;
				break;
			}
			if (StringUtil.equalsName(left.getAlias(),
					rightTable.getAlias())
					&& StringUtil.equalsName(
							right.getAlias(), leftTable.getAlias())) {
				matchPos = i;
				break;
			}
			++i;
		}
		OperatorExpression expr = null;
		if (matchPos != -1) {
			expr = equalities.get(matchPos);
			equalities.remove(matchPos);
		}
		return expr;
	}
}
