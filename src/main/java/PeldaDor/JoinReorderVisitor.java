/*
 * Flattens a query's chain of inner or natural joins and rebuilds it so that each joined table is
 * attached by an equality predicate taken from WHERE. Set operations recurse into both sides.
 * Scope statements are first prepared, then copied table by table into clones with their join
 * links cleared. The clones are then chained left-deep, each join's own condition ANDed with an
 * equality linking it to an earlier table. Predicates not used this way go back into WHERE as an
 * AND chain.
 */
package PeldaDor;

import java.util.List;

public class JoinReorderVisitor extends BaseVisitor {

	public JoinReorderVisitor(BaseVisitor delegate, List<Exception> errors) {
		super(delegate, errors);
	}

	@Override
	public void rewrite(Statement request, RewriteOptions options,
			RewriteState state) throws Exception {
		if (request instanceof SetOperationStatement) {
			this.rewrite(
					((SetOperationStatement) request).getLeft(),
					options, state);
			this.rewrite(
					((SetOperationStatement) request).getRight(),
					options, state);
			return;
		}
		// Any statement that is not a set operation is cast to a scope, so other statement kinds
		// throw here.
		ScopeContext scope = (ScopeContext) request;
		if (scope.getTable() == null) {
			return;
		}
		JoinPrepVisitor prep = new JoinPrepVisitor(this,
				this.delegate, options, state);
		prep.visit(scope);
		boolean allInnerJoins = true;
		ItemList<JoinClause> origHints = scope.getJoins();
		ItemList<TableReference> tables = new ItemList<TableReference>();
		ItemList<Condition> joinConds = new ItemList<Condition>();
		TableReference originalTable = scope.getTable();
		TableReference originalClone = TableReference
				.builder(originalTable.getCatalog(), originalTable.getSchema(),
						originalTable.getName())
				.withAlias(originalTable.getAlias()).withJoin(null).withNestedJoin(null)
				.withSubquery(originalTable.getSubquery())
				.withOptions(originalTable.getOptions()).withCrossApply(originalTable.getCrossApply())
				.withPivot(originalTable.getPivot()).build();
		// Clones drop their join and nested-join links so the chain can be rebuilt from scratch;
		// the root clone is always index 0.
		tables.add(originalClone);
		for (JoinClause join : origHints) {
			// The first outer join, or the first join to a derived table, stops the loop and
			// abandons the whole rewrite, even though the prep visit has already run.
			if (join.getJoinType() != JoinType.INNER
					&& join.getJoinType() != JoinType.NATURAL
					|| join.getTable().isDerived()) {
				allInnerJoins = false;
				break;
			}
			TableReference joinedTable = join.getTable();
			TableReference joinedClone = TableReference
					.builder(joinedTable.getCatalog(), joinedTable.getSchema(),
							joinedTable.getName()).withAlias(joinedTable.getAlias())
					.withJoin(null).withNestedJoin(null)
					.withSubquery(joinedTable.getSubquery())
					.withOptions(joinedTable.getOptions()).withCrossApply(joinedTable.getCrossApply())
					.withPivot(joinedTable.getPivot()).build();
			tables.add(joinedClone);
			// Join condition k belongs to table k+1, which the chaining loop relies on.
			joinConds.add(join.getCondition());
		}
		if (!allInnerJoins) {
			return;
		}
		ItemList<OperatorExpression> equalities = new ItemList<OperatorExpression>();
		ItemList<Condition> theRest = new ItemList<Condition>();
		ExpressionUtils.extractEqualities(request.getWhere(), equalities,
				theRest);
		// A rewrite needs at least two tables and one equality; otherwise the statement is left
		// untouched.
		if (tables.size() < 2 || equalities.size() == 0) {
			return;
		}
		TableReference newRoot = tables.get(0);
		int i = 0;
		// Example: tables [A, B, C] with WHERE B.z = A.w AND A.x = C.y. Step 0 searches A against
		// B and takes B.z = A.w. Step 1 searches A, then B, against C and takes A.x = C.y.
		while (i < tables.size() - 1) {
			Condition cond = (Condition) ExpressionUtils.combineAnd(joinConds.get(i),
					this.findJoinPredicate(equalities, 0, i, i + 1, tables));
			newRoot = ExpressionUtils.appendJoin(newRoot,
					tables.get(i + 1), JoinType.INNER, false, false, cond);
			++i;
		}
		Condition finalClause = null;
		// Equalities that no join consumed are appended after the non-equality predicates, so
		// WHERE keeps every original predicate.
		theRest.addAll(equalities);
		for (Condition expr : theRest) {
			finalClause = finalClause == null ? expr : new LogicalCondition(
					finalClause, LogicalOperator.And, expr);
		}
		scope.setTable(newRoot);
		request.setWhere(finalClause);
	}

	/**
	 * Scans tables start through end in order and returns the first equality linking one of them
	 * to the table at pos, or null if none links.
	 */
	private OperatorExpression findJoinPredicate(
			ItemList<OperatorExpression> equalities, int start, int end,
			int pos, ItemList<TableReference> tables) {
		TableReference right = tables.get(pos);
		int i = start;
		while (i <= end) {
			TableReference left = tables.get(i);
			OperatorExpression predicate = this.removeMatchingPredicate(
					equalities, left, right);
			if (predicate != null) {
				return predicate;
			}
			++i;
		}
		return null;
	}

	/**
	 * Both sides of each equality are cast to column expressions. Aliases are compared in either
	 * orientation, and the first match is removed from the list, so each equality joins at most
	 * one table pair.
	 */
	private OperatorExpression removeMatchingPredicate(
			ItemList<OperatorExpression> equalities,
			TableReference leftTable, TableReference rightTable) {
		int matchPos = -1;
		int i = 0;
		while (i < equalities.size()) {
			Expression expr = equalities.get(i).getLeft();
			TableReference left = ((ColumnExpression) expr).getTable();
			expr = equalities.get(i).getRight();
			TableReference right = ((ColumnExpression) expr).getTable();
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
