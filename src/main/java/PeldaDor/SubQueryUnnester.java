package PeldaDor;

import java.util.ArrayList;
import java.util.List;

/**
 * Unnests IN and EXISTS subqueries of a WHERE clause into joins on the first FROM item.
 */
final class SubQueryUnnester extends BaseVisitor
{
    private final JoinType joinType;
    private final SubQueryType subQueryType;
    private final AliasMapper aliasMapper = new AliasMapper();

    public SubQueryUnnester(SubQueryType subQueryType, BaseVisitor visitorDelegate, List<Exception> errors)
    {
        super(visitorDelegate, errors);

        // Semi/anti variants start from LEFT_SEMI, and NOT turns that into LEFT_ANTI. All other
        // types start from INNER, yet join as a semi join too unless both sides are unique.
        if(subQueryType == SubQueryType.SemiAntiJoinIN || subQueryType == SubQueryType.SemiAntiJoinEXISTS)
        {
            joinType = JoinType.LEFT_SEMI;
        } else
        {
            joinType = JoinType.INNER;
        }
        this.subQueryType = subQueryType;
    }

     /**
      * Unnests the subqueries in the WHERE clause of a select statement; both sides of a
      * compound statement are visited on their own.
      */
	@Override
	public void visit(Statement statement, IndexCatalog catalog, RewriteContext context) throws Exception {
		if (!(statement instanceof SelectStatement)) {
			return;
		}
		SelectStatement selectStatement = (SelectStatement) statement;
		// Each side of a compound statement has its own WHERE and FROM and is unnested on its own.
		if (selectStatement instanceof SetOperationStatement) {
			SetOperationStatement compoundStatement = (SetOperationStatement) selectStatement;
			visit(compoundStatement.getLeft(), catalog, context);
			visit(compoundStatement.getRight(), catalog, context);
			return;
		}

		// Statements for which hasMatchingColumn holds are left unchanged.
		if (ExpressionUtils.hasMatchingColumn(statement, context)) {
			return;
		}
		new ScopeValidator(this, delegate, catalog, context).validate(statement);

		ScopeContext scopeContext = (ScopeContext) statement;

		ItemList selectList = scopeContext.getColumns();
		Condition where = scopeContext.getWhere();
		TableReference fromItem = scopeContext.getTable();

		// Without a FROM item there is nothing to attach a join to.
		if (fromItem == null) {
			return;
		}

		ItemList fromTables = scopeContext.getTables();
		// One-element arrays serve as in/out parameters, so the recursive rewrite can replace the
		// from item and the condition.
		TableReference[] fromItems = { fromItem};
		Condition[] conditions = { where };
		// HAVING and FILTER taken over from an IN subquery
		Expression[] additionalFilters = { null, null };
		rewriteSubQueryPredicate(selectList,
				fromItems, conditions, joinType, additionalFilters, catalog, context);

		TableReference newFromItem = fromItems[0];
		Condition newWhere = conditions[0];

		// This is an identity check. The WHERE is only remapped to the first from item's alias
		// when the rewrite produced a new condition.
		if (newWhere != scopeContext.getWhere()) {
			String alias = newFromItem.getAlias();
			newWhere = (Condition) ExpressionUtils.rewriteExpression(newWhere,
                null, 
                aliasMapper.map(
                    TableReference.builder(alias).build()
                )
            );
		}

		// replace the first from item with the rewritten one
		fromTables.set(0, newFromItem);
		scopeContext.setTables(fromTables);
		scopeContext.setWhere(newWhere);
		// The outer HAVING and FILTER take precedence. A subquery's HAVING or FILTER is only
		// applied where the outer one is null.
		if (null == scopeContext.getHaving()) {
			scopeContext.setHaving((Condition) additionalFilters[0]);
		}
		if (null == scopeContext.getFilter()) {
			scopeContext.setFilter(additionalFilters[1]);
		}
	}

     // A semi-join whose join columns are the single key column of both tables becomes an inner join;
     // otherwise the given type is returned.
     private JoinType resolveJoinType(TableReference left, ColumnExpression leftColumn, TableReference right,
			ColumnExpression rightColumn, IndexCatalog catalog, JoinType type) {
		if (catalog == null) {
			return type;
		}
		if (type != JoinType.LEFT_SEMI) {
			return type;
		}
		// A null result means the lookup failed, and it keeps the given join type. The same holds
		// for any count of key columns other than one.
		List<ColumnDescriptor> leftMetas = lookupMatchingIndexes(catalog, null, left.getSchema(), left.getName());
		if (leftMetas == null || leftMetas.size() != 1) {
			return type;
		}
		List<ColumnDescriptor> rightMetas = lookupMatchingIndexes(catalog, null, right.getSchema(), right.getName());
		if (rightMetas == null || rightMetas.size() != 1) {
			return type;
		}
		if (StringUtil.isSameName(leftColumn.getColumnName(), leftMetas.get(0).getColumnName())
				&& StringUtil.isSameName(rightColumn.getColumnName(), rightMetas.get(0).getColumnName())) {
			return JoinType.INNER;
		}
		return type;
	}

	// Looks for a column-to-column comparison, also inside AND/OR, that allows an inner join
	private JoinType classifyJoinType(Expression e, IndexCatalog catalog, TableReference left, TableReference right,
			JoinType type) {
		if (e instanceof OperatorExpression) {
			OperatorExpression o = (OperatorExpression) e;
            if (o.getLeft() instanceof ColumnExpression && o.getRight() instanceof ColumnExpression) {
				ColumnExpression leftColumn = (ColumnExpression) o.getLeft();
				ColumnExpression rightColumn = (ColumnExpression) o.getRight();
				// the comparison may name the right table first
				if (leftColumn.getTable() != null
						&& StringUtil.isSameName(leftColumn.getTable().getAlias(), right.getAlias())) {
					// When the left column names the right item, the columns are swapped so that
					// each one is checked against its own table.
					return resolveJoinType(left, rightColumn, right, leftColumn, catalog, type);
				} else {
					return resolveJoinType(left, leftColumn, right, rightColumn, catalog, type);
				}
			} else {
				return type;
			}
		} else if (e instanceof LogicalCondition) {
			Expression leftExpression = ((LogicalCondition) e).getLeft();
			Expression rightExpression = ((LogicalCondition) e).getRight();
			// For AND/OR, a single side that allows an inner join is enough.
			if (classifyJoinType(leftExpression, catalog, left, right, type) == JoinType.INNER) {
				return JoinType.INNER;
			}
			if (classifyJoinType(rightExpression, catalog, left, right, type) == JoinType.INNER) {
				return JoinType.INNER;
			}
			return type;
		}
		return type;
	}

	// True when the condition holds a subquery: moved out of its subquery, it would name tables
	// the join does not hold.
	private static boolean holdsSubquery(Condition where) throws Exception {
		final boolean[] holds = { false };
		new TreeRewriter() {
			@Override
			protected Condition rewriteCondition(Condition condition) throws Exception {
				holds[0] |= condition instanceof ExistsExpression || condition instanceof InSubQueryExpression
						|| condition instanceof SubqueryExpression || condition instanceof QuantifiedCondition;
				return super.rewriteCondition(condition);
			}
		}.rewriteExpression(where);
		return holds[0];
	}

	// Key columns of the table, or null when the lookup fails
	private ArrayList<ColumnDescriptor> lookupMatchingIndexes(IndexCatalog catalog, String scope, String schema,
			String name) {
		// This stays null if the lookup throws. A lookup returning no key columns gives an empty
		// list.
		ArrayList<ColumnDescriptor> indexes = null;
		try {
			ColumnDescriptor[] catalogMetas = catalog.lookup(scope, schema, name);
			indexes = new ArrayList<>();
			for (ColumnDescriptor catalogMeta : catalogMetas) {
				if (catalogMeta.isKey()) {
					indexes.add(catalogMeta);
				}
			}
		} catch (Exception ignore) {
		}
		return indexes;
	}

	/**
	 * Rewrites the IN and EXISTS subqueries of conditions[0] into a join on fromItems[0],
	 * recursing into AND and into a NOT of one predicate; under OR a subquery stays a condition,
	 * as a join would drop the rows that only the other side holds. The remaining condition is left
	 * in conditions[0].
	 */
	private void rewriteSubQueryPredicate( ItemList<ColumnReferenceItem> selectList, 
            TableReference[] fromItems
            ,Condition[] conditions, JoinType joinType
            ,Expression[] additionalFilters, IndexCatalog catalog, RewriteContext context) throws Exception {
		Condition where = conditions[0];
		if (where instanceof OperatorExpression) {
			TableReference fromItem = fromItems[0];
			OperatorExpression op = (OperatorExpression) where;
			// Only an IN whose right operand is the subquery is handled. Any other operator
			// predicate passes through unchanged.
			if (op.getRight() instanceof InSubQueryExpression && (subQueryType == SubQueryType.SemiAntiJoinIN
					|| subQueryType == SubQueryType.CriteriaWithSubQuery)) {
				InSubQueryExpression inSubQuery = (InSubQueryExpression) op.getRight();
				SelectStatement subQuery = inSubQuery.getSubQuery();
                // Check supported (field and filter)
				// A subquery of more than one table, or of some of its rows, is no join of one table.
				boolean valid = (!SubQueryValidator.isUnsupported(subQuery.getColumns())
						&& subQuery.getGroupBy().size() == 0 && subQuery.getTable().isSimple()
						&& subQuery.getLimit() == null && subQuery.getOffset() == null
						&& StatementClassifier.collectTables(subQuery, null).size() == 1 && !holdsSubquery(subQuery.getWhere())
                            && !ExpressionUtils.hasMatchingColumn(subQuery, RewriteContext.derive(context, subQuery)));
				valid = valid && fromItem.isSimple();
				valid = valid && op.getLeft() instanceof ColumnExpression && subQuery.getColumns()
						.get(0) instanceof ColumnExpression && (subQuery.getHaving() == null || subQuery.getHaving() != null && joinType == JoinType.INNER);
				if (valid) {
					String leftAlias = fromItem.getAlias();
					String rightAlias = subQuery.getTable().getAlias();
					// Keep the two aliases distinct
					if (leftAlias.equals(rightAlias)) {
						leftAlias = leftAlias + "1";
						rightAlias = rightAlias + "2";
					}

					// Rewrite sub statement fromItem using the right alias
					TableReference rightFromItem = TableReference
							.builder(subQuery.getTable().getCatalog(), subQuery.getTable().getSchema(),
									subQuery.getTable().getName())
							.withAlias(rightAlias).build();
					TableReference fromItemLeft = TableReference.builder(fromItem.getCatalog(),
							fromItem.getSchema(), leftAlias).build();
					TableReference fromItemRight = TableReference
                                                                    .builder(
                                                                        rightFromItem.getCatalog(),
                                                                        rightFromItem.getSchema(),
													        			rightAlias
                                                                    )
                                                                .build();

					// Construct join condition for left item, operator and right item
					OperatorExpression condition = new OperatorExpression(
							ExpressionUtils.rewriteExpression(
                                    op.getLeft(),
									op,
									aliasMapper.map(fromItemLeft)
                                ), 
                                ComparisonOperator.EQUAL, 
                                op.getQuantifier(),
									ExpressionUtils.rewriteExpression((Expression) subQuery.getColumns().get(0), null,
											aliasMapper.map(fromItemRight)
                                        )
                                );

					// The join stays LEFT_SEMI unless both join columns are the single key column
					// of their tables.
					JoinType tempJoinType = resolveJoinType(fromItem, (ColumnExpression) op.getLeft(),
							subQuery.getTable(), (ColumnExpression) subQuery.getColumns().get(0), catalog,
							joinType == JoinType.INNER ? JoinType.LEFT_SEMI : joinType);

					// Get new TableReference expression
					TableReference newFromItem = TableReference
							.builder(fromItem.getCatalog(), fromItem.getSchema(), fromItem.getName()).withAlias(leftAlias)
							.withJoin(fromItem.getJoin()).withNestedJoin(fromItem.getNestedJoin()).withSubquery(fromItem.getSubquery())
							.withOptions(fromItem.getOptions()).withCrossApply(fromItem.getCrossApply()).withPivot(fromItem.getPivot()).build();
					// The joins of earlier conjuncts and the other parts are carried over to the renamed
					// from item, and the new join is added after them.
					fromItems[0] = ExpressionUtils.appendJoin(newFromItem, rightFromItem, tempJoinType, false, false, condition);

					// Subquery WHERE becomes the new where
					Condition newWhere = (Condition) ExpressionUtils.rewriteExpression(subQuery.getWhere(), null,
							aliasMapper.map(fromItemRight));
					// The predicate holding the IN is replaced by the subquery WHERE, which may be
					// null. Sibling conjuncts are kept by the LogicalCondition branch.
					conditions[0] = newWhere;
					// Copy subquery HAVING and FILTER
					additionalFilters[0] = subQuery.getHaving();
					additionalFilters[1] = subQuery.getFilter();
					// Rewrite the select list against the left alias
					for (int i = 0; i < selectList.size(); i++) {
						ColumnReferenceItem selectItem = selectList.get(i);
						ColumnReferenceItem rewrittenSelectItem = (ColumnReferenceItem) ExpressionUtils
								.rewriteExpression(selectItem, null, aliasMapper.map(fromItemLeft));
						if (rewrittenSelectItem != selectItem) {
							selectList.set(i, rewrittenSelectItem);
						}
					}
				} else {
					// An IN subquery that fails any check raises an error instead of being left as
					// it is.
					throw ErrorFactory.create(new ErrorInfo.Builder().setCode(0).setCategory(ErrorCategory.SQL)
							.setMessage("Normalization is not supported for the SQL statement '{0}'.",
									new Object[] { subQuery.toString() })
							.addProperty("exception.code",
                                         "Normalization No Support Exception").build());
				}
			}
		} else if (where instanceof ExistsExpression && (subQueryType == SubQueryType.SemiAntiJoinEXISTS
					|| subQueryType == SubQueryType.CriteriaWithSubQuery)) {
			ExistsExpression existsExpression = (ExistsExpression) where;
			 
			SelectStatement subQuery = existsExpression.getExpression();

			// Names of both tables, used to check the subquery WHERE
			ItemList joinedTables = new ItemList<>();
			TableReference fromItem = fromItems[0];
			joinedTables.add(
				TableReference
                    .builder(fromItem.getName())
					.withAlias(fromItem.getAlias())
                .build()
            );
            joinedTables.add(
					TableReference
                        .builder(subQuery.getTable().getName())
                        .withAlias(subQuery.getTable().getAlias())
                    .build()
            );

			// The subquery WHERE is only accepted if allConjunctsHold passes over the names of
			// both tables.
			boolean conjunctsHold = ExpressionUtils.allConjunctsHold(subQuery.getWhere(), joinedTables);

			// Check supported (field and filter)
			boolean valid = !SubQueryValidator.isUnsupported(
                subQuery.getColumns())
					&&
					subQuery.getGroupBy().size() == 0 && subQuery.getTable().isSimple()
					&& subQuery.getLimit() == null && subQuery.getOffset() == null
					&& StatementClassifier.collectTables(subQuery, null).size() == 1 && !holdsSubquery(subQuery.getWhere())
					&& !ExpressionUtils
							.hasMatchingColumn(subQuery, RewriteContext.derive(context, subQuery))
					&& conjunctsHold;
			if (valid) {
				// The subquery WHERE moves into the join of the from item and the condition is dropped
				TableReference rightFromItem = subQuery.getTable();
				JoinType tempJoinType = classifyJoinType(
					subQuery.getWhere(),catalog, fromItem, rightFromItem,
					joinType == JoinType.INNER ? JoinType.LEFT_SEMI : joinType);
                
				fromItem = ExpressionUtils.appendJoin(fromItem, rightFromItem,
						tempJoinType, false, false, subQuery.getWhere());
				fromItems[0] = fromItem;
				// A null condition tells the caller that nothing remains of this predicate. An
				// enclosing AND then keeps only its other side.
				conditions[0] = null;
			} else {
				throw ErrorFactory.create(new ErrorInfo.Builder().setCode(0).setCategory(ErrorCategory.SQL)
						.setMessage("Normalization is not supported for the SQL statement '{0}'.",
								new Object[] { subQuery.toString() })
						.addProperty("exception.code", "Normalization No Support Exception").build());
			}
		} else if (where instanceof LogicalCondition && ((LogicalCondition) where).getOperator() == LogicalOperator.And
				&& ((LogicalCondition) where).getLeft() instanceof Condition && ((LogicalCondition) where).getRight() instanceof Condition) {
			// and expression of two conditions (a literal side leaves it as it is): keep the sides that remain after the rewrite
			// 1) the left side != null and the right side == null
			// 2) the left side == null and the right side != null
			// 3) the left side != null and the right side != null
			LogicalCondition expression = (LogicalCondition) where;
			Expression left = expression.getLeft();
			Condition[] leftConditions = new Condition[] { (Condition) left };
			Expression right = expression.getRight();
			Condition[] rightConditions = new Condition[] { (Condition) right };
			rewriteSubQueryPredicate(selectList, fromItems, leftConditions, joinType, 
					additionalFilters, catalog, context);
			rewriteSubQueryPredicate(selectList, fromItems, rightConditions, joinType,
					additionalFilters, catalog, context);

			// A side that came back null was absorbed into a join. If both sides are null,
			// nothing remains. If both sides are unchanged, conditions[0] keeps the original
			// object, so the identity check in visit sees no change.
			if (leftConditions[0] != null && rightConditions[0] == null) {
				conditions[0] = leftConditions[0];
			} else if (rightConditions[0] != null && leftConditions[0] == null) {
				conditions[0] = rightConditions[0];
			} else if (leftConditions[0] == null) {
				conditions[0] = null;
			} else {
				if (leftConditions[0] != left || rightConditions[0] != right) {
					conditions[0] = new LogicalCondition(leftConditions[0], expression.getOperator(), rightConditions[0]);
				}
			}
		} else if (where instanceof NegatedExpression) {
			// NOT IN and NOT EXISTS are only unnested when the visitor starts from LEFT_SEMI. The
			// operand is rewritten with LEFT_ANTI, which resolveJoinType never turns into INNER.
			if (joinType == JoinType.LEFT_SEMI) {
				// not in/exists
				Expression operand = ((NegatedExpression) where).getOperand();
				if (operand instanceof Condition && !(operand instanceof LogicalCondition)) {
					Condition[] operandConditions = new Condition[] { (Condition) operand };
					rewriteSubQueryPredicate(selectList, fromItems, operandConditions, 
                            JoinType.LEFT_ANTI,
							additionalFilters, catalog, context);
					// When the operand was rewritten, its result replaces the whole NOT, because
					// the anti-join now carries the negation. When the operand is unchanged, the
					// NOT expression is kept as it was.
					if (operandConditions[0] != operand) {
						conditions[0] = operandConditions[0];
					}
				}
			}
		}
	}
}
