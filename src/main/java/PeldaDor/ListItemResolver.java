package PeldaDor;

import java.util.Hashtable;
import java.util.List;

public class ListItemResolver extends BaseResolver
{
	public ListItemResolver(QueryContext context) {
		super(context);
	
	}

	@Override
	protected SelectStatement createResult(QueryContext context, Session session) throws Exception{return null;}
	
	protected static boolean matches(QualifiedName2 name) {
		return SchemaResolver.exists(name.getKeyspace(), name.getTable(), name.getNamespace());
	}
	

	/**
	 * Rebuilds the expression tree, replacing every node that is a key in renameMap with its
	 * mapped column. Bound values, markers and kinds not handled here are returned as the same
	 * object. The map lookup runs before the FunctionColumn case, so a function call that is
	 * itself a key is replaced whole, and its arguments are not visited.
	 */
	protected static Expression substituteTypes(Expression expr, Hashtable<ColumnReferenceItem, ColumnReferenceItem> renameMap) {
		if ((expr instanceof ColumnReferenceItem) && renameMap.containsKey(expr))
			return renameMap.get((ColumnReferenceItem) expr);
		if (expr instanceof BoundValue || expr instanceof MarkerExpression)
			return expr;
		if (expr instanceof FunctionColumn) {
			FunctionColumn fe = (FunctionColumn) expr;
			ItemList args = new ItemList();
			for (Expression e : fe.getArguments())
				args.add(substituteTypes(e, renameMap));
			// Checked before the plain rebuild because ExtendedFunctionColumn is also a
			// FunctionColumn. Only this branch carries the binding, modifier and generated-alias
			// flag over.
			if (fe instanceof ExtendedFunctionColumn)
				return new ExtendedFunctionColumn(fe.getName(), fe.getAlias(), args, fe.isAliasGenerated(), fe.getBinding(), ((ExtendedFunctionColumn) fe).getModifier());
			return new FunctionColumn(fe.getName(), fe.getAlias(), args);
		}
		if (expr instanceof RangeExpression) {
			RangeExpression re = (RangeExpression) expr;
			Expression p1 = substituteTypes(re.getLeft(), renameMap);
			Expression p2 = substituteTypes(re.getRight(), renameMap);
			return new RangeExpression(p1, re.getOperator(), p2);
		}
		if (expr instanceof OperatorExpression) {
			OperatorExpression op = (OperatorExpression) expr;
			Expression arg1 = substituteTypes(op.getFirstOperand(), renameMap);
			Expression arg2 = substituteTypes(op.getSecondOperand(), renameMap);
			return new OperatorExpression(arg1, op.getOperatorKind(), arg2);
		}
		if (expr instanceof UnaryExpression) {
			Expression e2 = substituteTypes(((UnaryExpression) expr).getOperand(), renameMap);
			return new UnaryExpression(e2);
		}
		if (expr instanceof ArrayExpression) {
			ArrayExpression ae = (ArrayExpression) expr;
			Expression[] lst2 = new Expression[ae.getElements().length];
			int idx = 0;
			for (Expression e : ae.getElements())
				lst2[idx++] = substituteTypes(e, renameMap);
			return new ArrayExpression(lst2);
		}
		return expr;
	}
	

	/**
	 * Returns the first entry whose alias equals the item's name, unless both are function calls;
	 * otherwise the first structurally equivalent entry. Returns null if nothing in the list
	 * matches.
	 */
	private static ColumnReferenceItem findMatch(ColumnReferenceItem item, ItemList<ColumnReferenceItem> itemList) {
		for (ColumnReferenceItem i2 : itemList) {
			if (StringUtil.namesEqual(i2.getAlias(), item.getName()) 
					&& (!(i2 instanceof FunctionColumn) || !(item instanceof FunctionColumn)))
				return i2;
			if (isEquivalent(i2, item))
				return i2;
		}
		return null;
	}
	

	/**
	 * Structural equality. Both sides must be the same handled kind with equal names, operators
	 * and children, compared in order. Any other pairing, including kinds not listed here, is not
	 * equivalent.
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
			if (bv1.isBound() && bv2.isBound()) {
				if (bv1.getKind() != bv2.getKind())
					return false;
				if (!StringUtil.namesEqual(bv1.getText(), bv2.getText()))
					return false;
				return bv1.getValue() == null ? bv2.getValue() == null : bv1.getValue().equals(bv2.getValue());
			} else {
				NullValue nv1 = bv1.getNullValue();
				NullValue nv2 = bv2.getNullValue();
				return (nv1.getKind() == nv2.getKind() && (nv1.getValue() == null ? nv2.getValue() == null : nv1.getValue().equals(nv2.getValue())));
			}
		}
		if (expr1 instanceof RangeExpression && expr2 instanceof RangeExpression)
			return ((RangeExpression) expr1).getOperator() == ((RangeExpression) expr2).getOperator() 
			&& isEquivalent(((RangeExpression) expr1).getLeft(), ((RangeExpression) expr2).getLeft()) 
			&& isEquivalent(((RangeExpression) expr1).getRight(), ((RangeExpression) expr2).getRight());
		if (expr1 instanceof OperatorExpression && expr2 instanceof OperatorExpression)
			return ((OperatorExpression) expr1).getOperatorKind() == ((OperatorExpression) expr2).getOperatorKind() 
			&& isEquivalent(((OperatorExpression) expr1).getFirstOperand(), ((OperatorExpression) expr2).getFirstOperand())
			&& isEquivalent(((OperatorExpression) expr1).getSecondOperand(), ((OperatorExpression) expr2).getSecondOperand());
		if (expr1 instanceof UnaryExpression && expr2 instanceof UnaryExpression) {
			UnaryExpression ue1 = (UnaryExpression) expr1;
			UnaryExpression ue2 = (UnaryExpression) expr2;
			return (isEquivalent(ue1.getOperand(), ue2.getOperand()));
		}
		if (expr1 instanceof ArrayExpression && expr2 instanceof ArrayExpression) {
			ArrayExpression ac1 = (ArrayExpression) expr1;
			ArrayExpression ac2 = (ArrayExpression) expr2;
			if (ac1.getElements().length != ac2.getElements().length)
				return false;
			for (int i = 0; i < ac1.getElements().length; i++)
				if (!isEquivalent(ac1.getElements()[i], ac2.getElements()[i]))
					return false;
			return true;
		}

		return false;
	}
	

	/**
	 * Copies the item under a freshly generated alias flagged as generated. Kinds other than
	 * function and column references are cloned and keep their alias.
	 */
	private static ColumnReferenceItem withPlaceholderName(ColumnReferenceItem item) {
		String newName = generateName("HPC0123456789");
		if (item instanceof ExtendedFunctionColumn) {
			ExtendedFunctionColumn item2 = (ExtendedFunctionColumn) item;
			return new ExtendedFunctionColumn(item.getName(), newName, 
					(ItemList) ((FunctionColumn) item).getArguments().clone(), true, item2.getBinding(), ((ExtendedFunctionColumn) item).getModifier());
		}
		if (item instanceof FunctionColumn) {
			return new FunctionColumn(item.getName(), newName, (ItemList) ((FunctionColumn) item).getArguments().clone(), 
					true, ((FunctionColumn) item).getBinding());
		}
		if (item instanceof ColumnExpression) {
			return new ColumnExpression(item.getQualifier(), item.getName(), newName, item.getTypeHint(), true);
		}
		return (ColumnReferenceItem) item.clone();
	}


	/**
	 * Returns false when the function is unknown, or when an aggregate has no usable mapping in
	 * indexedVariables. It also returns false when a non-scalar call has no arguments or its
	 * nested select does not resolve.
	 */
	static boolean resolveItem(Session session, QueryContext context, 
			ColumnReferenceItem item, boolean inDerivedTableContext, Hashtable<String, String> indexedVariables, 
			QualifiedName2 name,
			ItemList<ColumnReferenceItem> renamedItems, ItemList<ColumnReferenceItem> referencedItems, 
			boolean includeSpecialColumns, ItemList<ColumnReferenceItem> outputSourceItems) throws Exception {
		ColumnReferenceItem outputItem = null;
		// Starts true so that plain column references count as referenced items.
		boolean isFunctionCall = true;
		if (item instanceof FunctionColumn) {
			FunctionColumn fc = (FunctionColumn) item;
			ValueExpression fn = lookupFunction(fc, context);
			if (fn == null)
				return false;
			isFunctionCall = fn.isScalar();
			
			// With indexedVariables, the aggregate becomes a call to the mapped name, looked up by
			// the upper-cased function name, over a new generated column. Clearing
			// inDerivedTableContext makes that call reach renamedItems.
			if (fn.isAggregate()) {
				boolean addToSource = inDerivedTableContext;
				if (indexedVariables != null) {
					if (!isFunctionCall)
						return false;
					String origName = fn.getName().toUpperCase();
					if (!indexedVariables.containsKey(origName))
						return false;
					String newName = indexedVariables.get(origName);

					String newArgName = generateName("HPC0123456789");
					ColumnExpression newCol = new ColumnExpression(name, fc.getAlias(), newArgName, null, false);
					ItemList p = new ItemList();
					p.add(newCol);
					outputItem = new FunctionColumn(newName, fc.getAlias(), p);
					addToSource = true;
					inDerivedTableContext = false;
				}
				
				if (addToSource && outputSourceItems != null)
					outputSourceItems.add(fc);
			} else if (!isFunctionCall) {
				// Resolved by a nested select over the target table. Only the first non-wildcard
				// result item is appended, and the function is not passed on to the output
				// handling below.
				int argc = fc.getArguments().size();
				if (argc == 0)
					return false;
				// resolve the item through a nested select over the output table
				ScopeContext subScope = new ScopeContext(null);
				String outputTbl = name.getAlias();
				subScope.setTarget(QualifiedName2.builder(name.getNamespace())
						.keyspace(name.getKeyspace()).table(name.getTable()).alias(outputTbl).build());
				ItemList t1 = new ItemList();
				t1.addAll(renamedItems);
				t1.add(item);
				subScope.setItems(t1);
				QueryContext subCtx = new QueryContext(new StatementWrapper(subScope), 
						context.getCatalog(), context.getOptions(), context.getParameters());
				subCtx.addNode((Object) item, ClauseType.SelectListItem);
				
				ResolvedSelect resolvedSelect = (ResolvedSelect) new SelectResolver(subCtx, outputTbl).resolve(session); 
				if (resolvedSelect != null) {
					for (ColumnReferenceItem r : resolvedSelect.getItems()) {
						if (!(r instanceof WildcardExpression)) { 
							renamedItems.add(r);
							break;
						}
					}

					if (referencedItems != null)
						referencedItems.addAll(resolvedSelect.getSourceItems());
					outputSourceItems.addAll(resolvedSelect.getSourceItems());
				} else {
					return false; 
				}
				
				return true;
			}
		}
		
		if (isFunctionCall && referencedItems != null)
			referencedItems.add(item);
		// In a derived-table context nothing is added to renamedItems. Otherwise "*" becomes a
		// wildcard over the table, and other items become a column on the table named by their
		// alias, unless a "*" is present.
		if (!inDerivedTableContext) {
			if (outputItem == null) {
				if (StringUtil.namesEqual(item.getAlias(), "*"))
					outputItem = new WildcardExpression(name);
				else if (!includeSpecialColumns) {
					outputItem = new ColumnExpression(name, item.getAlias());
				}
			}
			if (outputItem != null)
				renamedItems.add(outputItem);
		}
		return true;
	}


	/**
	 * Stops at the first item that fails to resolve and returns false. Anything earlier items
	 * already added to the lists stays there.
	 */
	protected static boolean resolveItems(Session session, QueryContext context, ItemList<ColumnReferenceItem> items, QualifiedName2 name, 
			ItemList<ColumnReferenceItem> referencedItems, ItemList<ColumnReferenceItem> outputSourceItems, 
			Hashtable<String, String> indexedVariables, ItemList<ColumnReferenceItem> renamedItems) throws Exception {
		List outputExprs = context.getNodes(ClauseType.SelectListItem);

		boolean hasSpecialColumn = false;
		for (ColumnReferenceItem item : items)
			if (StringUtil.namesEqual(item.getName(), "*")) {
				hasSpecialColumn = true;
				break;
			}
		for (ColumnReferenceItem item : items) {
			boolean processGivenRelation = true;
			// Compared by reference, not equals. For an item already registered as a select-list
			// node, null goes into the slot resolveItem uses as its referenced-items list, so that
			// item is never recorded there.
			if (outputExprs != null)
				for (Object node : outputExprs)
					if (node == item) {
						processGivenRelation = false;
						break;
					}

			if (!resolveItem(session, context, item, false, indexedVariables, name, referencedItems, processGivenRelation ? outputSourceItems : null, hasSpecialColumn, 
					renamedItems))
				return false;

		}
		return true;
	}

	/**
	 * Maps each item of o1 to an unqualified column whose name and alias are the output column it
	 * reads. Items left without a column are not put in the map, so substituteTypes leaves them as
	 * they are.
	 */
	protected static Hashtable<ColumnReferenceItem,ColumnReferenceItem> buildRenameMap(Session session, QueryContext context, 
			ItemList<ColumnReferenceItem> o1, 
			QualifiedName2 name, ItemList<ColumnReferenceItem> referencedItems, 
			ItemList<ColumnReferenceItem> outputSourceItems, 
			Hashtable<String, String> indexedVariables, ItemList<ColumnReferenceItem> renamedItems, ClauseType type) throws Exception {
		boolean hasSpecialColumn = false;
		for (ColumnReferenceItem item : outputSourceItems)
			if (StringUtil.namesEqual(item.getName(), "*")) {
				hasSpecialColumn = true;
				break;
			}
		
		// Holds the 1-based index of an earlier equivalent item, so 0 means none. Later i
		// overwrite earlier ones. With items 0, 1 and 2 all equivalent, entry 1 is 1 and entry 2
		// is 2, so item 2 reuses item 1's column, which is item 0's.
		int[] outputRelationDupCheck = new int[o1.size()];
		for (int i = 0; i < o1.size(); i++) {
			for (int j = i + 1; j < o1.size(); j++)
				if (isEquivalent(o1.get(i), o1.get(j))) {
					outputRelationDupCheck[j] = i + 1;
				}
		}

		String[] resultColumns = new String[o1.size()];
		for (int i = 0; i < o1.size(); i++) {
			ColumnReferenceItem item = o1.get(i);
			String lastAddedOutputColumn;
			if (outputRelationDupCheck[i] > 0) {
				// The index always points backwards, so this column was already filled in by an
				// earlier pass of this loop.
				lastAddedOutputColumn = resultColumns[outputRelationDupCheck[i] - 1];
			} else {
				ColumnReferenceItem outputItem = findMatch(item, outputSourceItems);
				if (outputItem == null) {
					if (context.getOptions().isReportingEnabled())
						NameUtils.reportUnresolved(item, context, type);

					// When the source list contains "*", unmatched plain columns are left
					// unmapped. Function calls are still given a placeholder column and resolved
					// in derived-table context.
					if (hasSpecialColumn && !(item instanceof FunctionColumn)) // Don't resolve these
						lastAddedOutputColumn = null;
					else {
						ColumnReferenceItem r = withPlaceholderName(item);
						lastAddedOutputColumn = r.getAlias();

						resolveItem(session, context, r, true, indexedVariables, name, 
								referencedItems, outputSourceItems, hasSpecialColumn, renamedItems);

					}
				} else {
					lastAddedOutputColumn = outputItem.getAlias();
				}
			}
			resultColumns[i] = lastAddedOutputColumn;
		}
		Hashtable r = new Hashtable();
		for (int i = 0; i < o1.size(); i++) {
			String c = resultColumns[i];
			if (c != null)
				r.put(o1.get(i),
							new ColumnExpression(null, c, c, null, false));
		}
		return r;
	}
}
