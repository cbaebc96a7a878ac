/*
 * Resolves query items against an output table and rewrites expressions so they read the resolved
 * output columns. resolveItems and resolveItem work out what each item needs from the table:
 * referencedItems gets the columns or wildcards to read from it, and outputSourceItems gets the
 * items that produce output; window calls go through a nested SelectResolver. buildRenameMap then
 * matches each item to an output column, by alias or by structural equality (isEquivalent), and
 * makes a copy with a generated name when nothing matches. substituteColumns uses that map to
 * rebuild an expression tree with the matched nodes swapped. collectColumns walks the same node
 * kinds to gather what an expression reads. The lists passed in are shared and appended to in
 * place, and buildRenameMap reads the outputSourceItems that resolveItems filled.
 */
package PeldaDor;

import java.util.Hashtable;
import java.util.List;

public class ListItemResolver extends RewriterBase
{
	public ListItemResolver(RewriteContext context) {
		super(context);
	
	}

	/**
	 * rewrite does nothing and returns null; the work is in the static helpers, which keep no
	 * state of their own and change only the lists and maps they are given.
	 */
	@Override
	protected SelectStatement rewrite(RewriteContext context, RewriteState state) throws Exception{return null;}
	

	/**
	 * Builds new nodes for the kinds it rebuilds instead of changing expr in place. Bound values,
	 * parameters and unlisted kinds come back as the same object. A node that is itself a key of
	 * renameMap is replaced whole before its children are looked at, so a matched call such as
	 * SUM(x) becomes its output column and is not rebuilt as SUM over a renamed x.
	 */
	protected static Expression substituteColumns(Expression expr, Hashtable<ColumnReferenceItem, ColumnReferenceItem> renameMap) {
		if ((expr instanceof ColumnReferenceItem) && renameMap.containsKey(expr))
			return renameMap.get(expr);
		if (expr instanceof BoundValue || expr instanceof ParameterExpression)
			return expr;
		if (expr instanceof FunctionColumn) {
			FunctionColumn fe = (FunctionColumn) expr;
			ItemList args = new ItemList();
			for (Expression e : fe.getArguments())
				args.add(substituteColumns(e, renameMap));
			// Checked before the plain rebuild because WindowFunctionColumn is also a
			// FunctionColumn. Only this branch carries the binding, window and generated-alias
			// flag over.
			if (fe instanceof WindowFunctionColumn)
				return new WindowFunctionColumn(fe.getName(), fe.getAlias(), args, !fe.isAliased(), fe.getBinding(), ((WindowFunctionColumn) fe).getWindow());
			return new FunctionColumn(fe.getName(), fe.getAlias(), args, true, null, fe.getDistinct());
		}
		if (expr instanceof LogicalCondition) {
			LogicalCondition re = (LogicalCondition) expr;
			Expression left = substituteColumns(re.getLeft(), renameMap);
			Expression right = substituteColumns(re.getRight(), renameMap);
			return new LogicalCondition(left, re.getOperator(), right);
		}
		if (expr instanceof OperatorExpression) {
			OperatorExpression op = (OperatorExpression) expr;
			Expression left = substituteColumns(op.getLeft(), renameMap);
			Expression right = substituteColumns(op.getRight(), renameMap);
			return new OperatorExpression(left, op.getOperator(), right);
		}
		if (expr instanceof UnaryExpression) {
			Expression operand = substituteColumns(((UnaryExpression) expr).getExpression(), renameMap);
			return new UnaryExpression(operand);
		}
		if (expr instanceof NegatedExpression)
			return new NegatedExpression(substituteColumns(((NegatedExpression) expr).getOperand(), renameMap));
		if (expr instanceof BinaryExpression) {
			BinaryExpression be = (BinaryExpression) expr;
			return new BinaryExpression(be.getOperator(), substituteColumns(be.getLeft(), renameMap), substituteColumns(be.getRight(), renameMap));
		}
		if (expr instanceof ListExpression) {
			ListExpression list = (ListExpression) expr;
			// The new array has the same length and order as the old one, so list positions are
			// kept.
			Expression[] items = new Expression[list.getItems().length];
			int idx = 0;
			for (Expression e : list.getItems())
				items[idx++] = substituteColumns(e, renameMap);
			return new ListExpression(items);
		}
		// Any other node kind comes back as the same object, with nothing inside it renamed.
		return expr;
	}
	

	/**
	 * Collects the columns and, taken whole when wholeAggregates is set, the aggregate calls that
	 * an expression reads, over the node kinds substituteColumns rebuilds. Gives false when a node of
	 * the expression is one of the excluded nodes (ones the source does not run).
	 */
	protected static boolean collectColumns(Expression expr, List<?> excluded, ItemList<ColumnReferenceItem> columns, RewriteContext context,
			boolean wholeAggregates) {
		// A missing operand reads nothing and does not make the expression unpushable.
		if (expr == null)
			return true;
		boolean pushable = excluded == null || !excluded.contains(expr);
		// A column, or with wholeAggregates an aggregate call, is recorded as one item and its
		// arguments are not walked, so SUM(a) adds SUM(a) and not a.
		if (expr instanceof FunctionColumn && wholeAggregates && SqlHelper.isAggregateFunction(((FunctionColumn) expr).getName())
				|| expr instanceof ColumnExpression) {
			columns.add((ColumnReferenceItem) expr);
			return pushable;
		}
		// Kinds not listed below have no children here, so the walk stops at them and only their
		// own excluded check counts.
		Expression[] children = {};
		if (expr instanceof FunctionColumn)
			children = ((FunctionColumn) expr).getArguments().toArray(children);
		else if (expr instanceof LogicalCondition)
			children = new Expression[] { ((LogicalCondition) expr).getLeft(), ((LogicalCondition) expr).getRight() };
		else if (expr instanceof OperatorExpression)
			children = new Expression[] { ((OperatorExpression) expr).getLeft(), ((OperatorExpression) expr).getRight() };
		else if (expr instanceof UnaryExpression)
			children = new Expression[] { ((UnaryExpression) expr).getExpression() };
		else if (expr instanceof NegatedExpression)
			children = new Expression[] { ((NegatedExpression) expr).getOperand() };
		else if (expr instanceof BinaryExpression)
			children = new Expression[] { ((BinaryExpression) expr).getLeft(), ((BinaryExpression) expr).getRight() };
		else if (expr instanceof ListExpression)
			children = ((ListExpression) expr).getItems();
		// The recursive call comes before && so that every child is still walked and its columns
		// collected after an earlier child gives false.
		for (Expression child : children)
			pushable = collectColumns(child, excluded, columns, context, wholeAggregates) && pushable;
		return pushable;
	}

	/**
	 * Scans in list order and returns the first entry that passes either check: its alias equals
	 * the item's name, unless both are function calls, or it is structurally equal to the item.
	 * null means unmatched, which buildRenameMap treats as unresolved.
	 */
	private static ColumnReferenceItem findMatch(ColumnReferenceItem item, ItemList<ColumnReferenceItem> itemList) {
		for (ColumnReferenceItem entry : itemList) {
			if (StringUtil.namesEqual(entry.getAlias(), item.getName()) 
					&& (!(entry instanceof FunctionColumn) || !(item instanceof FunctionColumn)))
				return entry;
			if (isEquivalent(entry, item))
				return entry;
		}
		return null;
	}
	

	/**
	 * Compares structure, not identity. Columns are compared by name only, so t1.a and t2.a count
	 * as equal. Calls compare name and each argument in order, and conditions and operators
	 * compare operator and both sides. Pairs of different kinds give false, as do kinds not
	 * handled here, such as NegatedExpression and BinaryExpression.
	 */
	private static boolean isEquivalent(Expression expr1, Expression expr2) {
		if (expr1 instanceof ColumnExpression && expr2 instanceof ColumnExpression) {
			ColumnExpression col1 = (ColumnExpression) expr1;
			ColumnExpression col2 = (ColumnExpression) expr2;
			return StringUtil.namesEqual(col1.getName(), col2.getName());
		}
		if (expr1 instanceof FunctionColumn && expr2 instanceof FunctionColumn) {
			FunctionColumn f1 = (FunctionColumn) expr1;
			FunctionColumn f2 = (FunctionColumn) expr2;
			if (!StringUtil.namesEqual(f1.getName(), f2.getName()))
				return false;
			ItemList p1 = f1.getArguments();
			ItemList p2 = f2.getArguments();
			if (p1.size() != p2.size())
				return false;
			for (int i = 0; i < p1.size(); i++)
				if (!isEquivalent((Expression) p1.get(i), (Expression) p2.get(i)))
					return false;
			return true;
		}
		if (expr1 instanceof LiteralExpression && expr2 instanceof LiteralExpression) {
			LiteralExpression litExpr1 = (LiteralExpression) expr1;
			LiteralExpression litExpr2 = (LiteralExpression) expr2;
			return isEquivalent(litExpr1.getExpression(), litExpr2.getExpression());
		}
		if (expr1 instanceof BoundValue && expr2 instanceof BoundValue) {
			BoundValue bv1 = (BoundValue) expr1;
			BoundValue bv2 = (BoundValue) expr2;
			if (bv1.isParameter() && bv2.isParameter()) {
				if (bv1.getValue().getType() != bv2.getValue().getType())
					return false;
				if (!StringUtil.namesEqual(bv1.getText(), bv2.getText()))
					return false;
				return bv1.getValue() == null ? bv2.getValue() == null : bv1.getValue().equals(bv2.getValue());
			} else {
				SqlValue nv1 = bv1.getValue();
				SqlValue nv2 = bv2.getValue();
				return (nv1.getType() == nv2.getType() && (nv1.getObject() == null ? nv2.getObject() == null : nv1.getObject().equals(nv2.getObject())));
			}
		}
		if (expr1 instanceof LogicalCondition && expr2 instanceof LogicalCondition)
			return ((LogicalCondition) expr1).getOperator() == ((LogicalCondition) expr2).getOperator() 
			&& isEquivalent(((LogicalCondition) expr1).getLeft(), ((LogicalCondition) expr2).getLeft()) 
			&& isEquivalent(((LogicalCondition) expr1).getRight(), ((LogicalCondition) expr2).getRight());
		if (expr1 instanceof OperatorExpression && expr2 instanceof OperatorExpression)
			return ((OperatorExpression) expr1).getOperator() == ((OperatorExpression) expr2).getOperator() 
			&& isEquivalent(((OperatorExpression) expr1).getLeft(), ((OperatorExpression) expr2).getLeft())
			&& isEquivalent(((OperatorExpression) expr1).getRight(), ((OperatorExpression) expr2).getRight());
		if (expr1 instanceof UnaryExpression && expr2 instanceof UnaryExpression) {
			UnaryExpression ue1 = (UnaryExpression) expr1;
			UnaryExpression ue2 = (UnaryExpression) expr2;
			return (isEquivalent(ue1.getExpression(), ue2.getExpression()));
		}
		if (expr1 instanceof ListExpression && expr2 instanceof ListExpression) {
			ListExpression list1 = (ListExpression) expr1;
			ListExpression list2 = (ListExpression) expr2;
			if (list1.getItems().length != list2.getItems().length)
				return false;
			for (int i = 0; i < list1.getItems().length; i++)
				if (!isEquivalent(list1.getItems()[i], list2.getItems()[i]))
					return false;
			return true;
		}

		return false;
	}
	

	/**
	 * Copies item with a name from generateName as its new alias. A window or plain call keeps its
	 * name, binding, and window or DISTINCT flag, and a column keeps its table and name. Any other
	 * kind is cloned as it is and keeps its old alias.
	 */
	private static ColumnReferenceItem withPlaceholderName(ColumnReferenceItem item) {
		String newName = generateName("HPC0123456789");
		if (item instanceof WindowFunctionColumn) {
			WindowFunctionColumn window = (WindowFunctionColumn) item;
			return new WindowFunctionColumn(item.getName(), newName, 
					(ItemList) window.getArguments().clone(), true, window.getBinding(), window.getWindow());
		}
		if (item instanceof FunctionColumn) {
			return new FunctionColumn(item.getName(), newName, (ItemList) ((FunctionColumn) item).getArguments().clone(), 
					true, ((FunctionColumn) item).getBinding(), ((FunctionColumn) item).getDistinct());
		}
		if (item instanceof ColumnExpression) {
			return new ColumnExpression(item.getTable(), item.getName(), newName);
		}
		return (ColumnReferenceItem) item.clone();
	}


	/**
	 * An aggregate is one of SQL's, a window function is neither scalar nor aggregate. Returns false
	 * when an aggregate has no usable mapping in indexedVariables. It also returns false when a non-scalar call has no arguments or its
	 * nested select does not resolve.
	 */
	static boolean resolveItem(RewriteState state, RewriteContext context, 
			ColumnReferenceItem item, boolean inDerivedTableContext, Hashtable<String, String> indexedVariables, 
			TableReference table,
			ItemList<ColumnReferenceItem> referencedItems, ItemList<ColumnReferenceItem> outputSourceItems, 
			boolean hasSpecialColumn, ItemList<ColumnReferenceItem> renamedItems) throws Exception {
		// Set only on the indexedVariables path; otherwise the general step at the end builds it
		// from the alias.
		ColumnReferenceItem outputItem = null;
		// Starts true so that plain column references go into outputSourceItems.
		boolean isFunctionCall = true;
		if (item instanceof FunctionColumn) {
			FunctionColumn fc = (FunctionColumn) item;
			boolean aggregate = SqlHelper.isAggregateFunction(fc.getName());
			// Only a scalar call counts as a function call here. An aggregate is therefore never
			// added to outputSourceItems by the general step, and a window call returns before
			// reaching it.
			isFunctionCall = !aggregate && !(fc instanceof WindowFunctionColumn);
			
			// With indexedVariables, the aggregate becomes a call to the mapped name, looked up by
			// the upper-cased function name, over a new generated column. Clearing
			// inDerivedTableContext makes that call reach referencedItems.
			if (aggregate) {
				// Without indexedVariables, the aggregate is recorded in renamedItems only in a
				// derived-table context, which is the mode buildRenameMap uses for its
				// placeholders.
				boolean addToSource = inDerivedTableContext;
				if (indexedVariables != null) {
					if (!isFunctionCall)
						return false;
					String origName = fc.getName().toUpperCase();
					if (!indexedVariables.containsKey(origName))
						return false;
					String newName = indexedVariables.get(origName);

					String newArgName = generateName("HPC0123456789");
					ColumnExpression newCol = new ColumnExpression(table, fc.getAlias(), newArgName);
					ItemList args = new ItemList();
					args.add(newCol);
					outputItem = new FunctionColumn(newName, fc.getAlias(), args);
					addToSource = true;
					inDerivedTableContext = false;
				}
				
				if (addToSource && renamedItems != null)
					renamedItems.add(fc);
			} else if (!isFunctionCall) {
				// A window call with no arguments is rejected before any nested select is built.
				int argc = fc.getArguments().size();
				if (argc == 0)
					return false;
				// resolve the item through a nested select over the output table
				ScopeContext subScope = new ScopeContext(null);
				String outputTbl = table.getAlias();
				// The nested scope reads a new reference to the same catalog, schema and table
				// under the output alias. Its columns are the items referenced so far plus this
				// one.
				subScope.setTable(TableReference.builder(table.getCatalog(), table.getSchema(), table.getName())
						.withAlias(outputTbl).build());
				ItemList subColumns = new ItemList();
				subColumns.addAll(referencedItems);
				subColumns.add(item);
				subScope.setColumns(subColumns);
				RewriteContext subCtx = RewriteContext.derive(context, subScope);
				subCtx.addNode(item, ClauseType.COLUMNS);
				
				RewrittenSelect resolvedSelect = (RewrittenSelect) new SelectResolver(subCtx, outputTbl).rewrite(subCtx, state); 
				if (resolvedSelect != null) {
					// Only the first non-wildcard column of the nested result is added to
					// referencedItems.
					for (ColumnReferenceItem r : resolvedSelect.getColumns()) {
						if (!(r instanceof WildcardExpression)) { 
							referencedItems.add(r);
							break;
						}
					}

					if (outputSourceItems != null)
						outputSourceItems.addAll(resolvedSelect.getOutputColumns());
					renamedItems.addAll(resolvedSelect.getOutputColumns());
				} else {
					return false; 
				}
				
				// Returns here, so a window call never reaches the general step below.
				return true;
			}
		}
		
		// Scalar calls and non-call items such as plain columns land here; a caller passes null to
		// keep an item out of the list.
		if (isFunctionCall && outputSourceItems != null)
			outputSourceItems.add(item);
		// In a derived-table context nothing is added to referencedItems. Otherwise "*" becomes a
		// wildcard over the table, and other items become a column on the table named by their
		// alias, unless a "*" is present.
		if (!inDerivedTableContext) {
			// Example: SUM(x) AS total, outside a derived table, with no indexedVariables and no
			// "*" item, skips outputSourceItems and adds a column named total on table.
			if (outputItem == null) {
				if (StringUtil.namesEqual(item.getAlias(), "*"))
					outputItem = new WildcardExpression(table);
				else if (!hasSpecialColumn) {
					outputItem = new ColumnExpression(table, item.getAlias());
				}
			}
			if (outputItem != null)
				referencedItems.add(outputItem);
		}
		return true;
	}


	protected static boolean resolveItems(RewriteState state, RewriteContext context, ItemList<ColumnReferenceItem> items, TableReference table, 
			ItemList<ColumnReferenceItem> referencedItems, ItemList<ColumnReferenceItem> outputSourceItems, 
			Hashtable<String, String> indexedVariables, ItemList<ColumnReferenceItem> renamedItems) throws Exception {
		List outputExprs = context.getItems(ClauseType.COLUMNS);

		// Checked over all items first, because one "*" among them changes how every item is
		// resolved.
		boolean hasSpecialColumn = false;
		for (ColumnReferenceItem item : items)
			if (StringUtil.namesEqual(item.getName(), "*")) {
				hasSpecialColumn = true;
				break;
			}
		for (ColumnReferenceItem item : items) {
			boolean recordSource = true;
			// Compared by reference, not equals. For an item already registered as a select-list
			// node, null is passed as resolveItem's outputSourceItems, so that
			// item is never recorded there.
			if (outputExprs != null)
				for (Object node : outputExprs)
					if (node == item) {
						recordSource = false;
						break;
					}

			// Stops at the first item that cannot be resolved; whatever earlier items appended to
			// the lists stays there.
			if (!resolveItem(state, context, item, false, indexedVariables, table, referencedItems, recordSource ? outputSourceItems : null, hasSpecialColumn, 
					renamedItems))
				return false;

		}
		return true;
	}

	/**
	 * Maps each of the items to an unqualified column whose name and alias are the output column it
	 * reads. Items left without a column are not put in the map, so substituteColumns leaves them as
	 * they are.
	 */
	protected static Hashtable<ColumnReferenceItem,ColumnReferenceItem> buildRenameMap(RewriteState state, RewriteContext context, 
			ItemList<ColumnReferenceItem> items, 
			TableReference table, ItemList<ColumnReferenceItem> referencedItems, 
			ItemList<ColumnReferenceItem> outputSourceItems, 
			Hashtable<String, String> indexedVariables, ItemList<ColumnReferenceItem> renamedItems, ClauseType type) throws Exception {
		// Unlike resolveItems, this "*" check runs over outputSourceItems and not over items.
		boolean hasSpecialColumn = false;
		for (ColumnReferenceItem item : outputSourceItems)
			if (StringUtil.namesEqual(item.getName(), "*")) {
				hasSpecialColumn = true;
				break;
			}
		
		// Entry j holds one plus the index of the last earlier equivalent item, and 0 means it has
		// none. For items [SUM(x), y, SUM(x)], entry 2 becomes 1, so item 2 reuses item 0's
		// column.
		int[] outputRelationDupCheck = new int[items.size()];
		for (int i = 0; i < items.size(); i++) {
			for (int j = i + 1; j < items.size(); j++)
				if (isEquivalent(items.get(i), items.get(j))) {
					outputRelationDupCheck[j] = i + 1;
				}
		}

		String[] resultColumns = new String[items.size()];
		for (int i = 0; i < items.size(); i++) {
			ColumnReferenceItem item = items.get(i);
			String lastAddedOutputColumn;
			// Results are filled in order, so the earlier item's column name, possibly null, is
			// already there to copy.
			if (outputRelationDupCheck[i] > 0) {
				lastAddedOutputColumn = resultColumns[outputRelationDupCheck[i] - 1];
			} else {
				// outputSourceItems grows as placeholders are resolved below, so a later item can
				// match a placeholder added for an earlier one.
				ColumnReferenceItem outputItem = findMatch(item, outputSourceItems);
				if (outputItem == null) {
					if (context.getOptions().isReportingEnabled())
						ColumnResolver.reportUnresolved(item);

					// With a "*" in the source, an unmatched plain column gets no map entry and
					// stays as it is, while an unmatched call still gets a placeholder.
					if (hasSpecialColumn && !(item instanceof FunctionColumn)) // Don't resolve these
						lastAddedOutputColumn = null;
					else {
						// The placeholder's generated alias becomes the output column that the
						// item is renamed to.
						ColumnReferenceItem r = withPlaceholderName(item);
						lastAddedOutputColumn = r.getAlias();

						// The source list gets the placeholder's aggregate, as it gets its columns.
						resolveItem(state, context, r, true, indexedVariables, table, 
								referencedItems, outputSourceItems, hasSpecialColumn, outputSourceItems);

					}
				} else {
					lastAddedOutputColumn = outputItem.getAlias();
				}
			}
			resultColumns[i] = lastAddedOutputColumn;
		}
		// With resultColumns [total, null, total], items 0 and 2 both map to a column named total
		// and item 1 is left out.
		Hashtable renameMap = new Hashtable();
		for (int i = 0; i < items.size(); i++) {
			String c = resultColumns[i];
			if (c != null)
				renameMap.put(items.get(i),
							new ColumnExpression(null, c, c));
		}
		return renameMap;
	}
}
