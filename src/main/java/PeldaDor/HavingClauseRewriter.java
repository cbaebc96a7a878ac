/*
 * Rewrites single-table queries so that their HAVING condition becomes a WHERE condition on an
 * outer query. rewrite clones the statement into two copies. The inner select keeps its grouping
 * but loses HAVING, ORDER BY, LIMIT and OFFSET. The outer subset selects the inner columns by
 * alias from a derived table that wraps the inner select. collectColumns and buildRenameMap gather
 * the columns the condition uses and map them to outer names, and rewriteWithHashtable substitutes
 * them. Implicit columns of the inner select are then replaced with NULL literals.
 */
package PeldaDor;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class HavingClauseRewriter extends ListItemResolver {

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Condition rewriteWithHashtable(Condition condition,
			Hashtable<ColumnReferenceItem, ColumnReferenceItem> mapping) {
		return (Condition) substituteColumns(condition, mapping);
	}

	/**
	 * Replaces, in place, each column whose source metadata carries the implicit_item property
	 * with a NULL literal that keeps the same alias and source. When every item is implicit, which
	 * includes an empty list, nothing is replaced, so the list never becomes all constants.
	 */
	protected static void replaceImplicitItems(ItemList<ColumnReferenceItem> items,
			RewriteState context) throws Exception {
		int implicitCount = 0;

		for (int j = 0; j < items.size(); j++) {
			ColumnSource source = items.get(j).getSourceColumn();

			if (source != null) {
				ColumnDescriptor cmeta = source.getColumn();
				if ((cmeta != null) && (cmeta.getProperty("implicit_item") != null)) {
					implicitCount++;
				}
			}
		}

		if (implicitCount == items.size())
			return;

		Tracer logger = context.getTracer();

		for (int j = 0; j < items.size(); j++) {
			ColumnReferenceItem item = items.get(j);
			ColumnSource source = item.getSourceColumn();

			if (source != null) {
				ColumnDescriptor cmeta = source.getColumn();
				if ((cmeta != null) && (cmeta.getProperty("implicit_item") != null)) {
					ColumnReferenceItem replacement = new LiteralExpression(item.getAlias(),
							new BoundValue(SqlValue.getNull()));

					replacement.setSourceColumn(source);

					// Removing and then inserting at j keeps the item's position, so the loop
					// index stays valid.
					items.removeAt(j);
					items.add(j, replacement);

					logger.trace("Implicitly queried column replaced with NULL constant.",
							TraceLevel.COMMENTS);
				}
			}
		}
	}

	public HavingClauseRewriter(RewriteContext query) {
		super(query);
	}

	public static Condition rewriteHaving(RewriteState state,
			RewriteContext query, Condition condition, TableReference table,
			ItemList<ColumnReferenceItem> from, ItemList<ColumnReferenceItem> to,
			Hashtable<String, String> index, ItemList<ColumnReferenceItem> allColumns)
			throws Exception {

		if (condition == null) {
			return null;
		}

		List condParts = query.getItems(ClauseType.HAVING);
		ItemList complexColumns = new ItemList();

		collectColumns(condition, condParts, complexColumns, query, true);

		Hashtable hash = buildRenameMap(state, query, complexColumns,
				table, from, to, index, allColumns, ClauseType.HAVING);

		return rewriteWithHashtable(condition, hash);
	}

	@Override
	protected SelectStatement rewrite(RewriteContext query, RewriteState state)
			throws Exception {

		Statement sql = query.getStatement();
		if (!(sql instanceof ScopeContext))
			return null;

		ItemList from = ((ScopeContext) sql).getTables();

		if (from == null) {
			return null;
		}

		int fc = from.size();
		// Joins return null here, and derived tables return null just below, so only one base
		// table is handled.
		if (fc != 1)
			return null;

		TableReference table = (TableReference) from.get(0);
		if (table.isDerived()) {
			return null;
		}

		if (fc == 1) {
			// subset is cloned before select's HAVING is cleared, so subset still holds the
			// original HAVING that is read below.
			ScopeContext select = (ScopeContext) sql.clone();
			ScopeContext subset = (ScopeContext) select.clone();

			subset.setWhere((Condition) null);
			subset.setTable((TableReference) null);
			subset.setGroupBy(new ItemList(), select.getGroupByOption());
			subset.setTables(new ItemList());
			select.setLimit((Expression) null);
			select.setOffset((Expression) null);
			select.setOrderBy(new ItemList());
			select.setHaving((Condition) null);

			ItemList to = select.getColumns();
			ItemList all = new ItemList();
			for (Iterator it = to.iterator(); it.hasNext();) {
				ColumnReferenceItem item = (ColumnReferenceItem) it.next();
				all.add(new ColumnExpression(item.getAlias(), item
						.getAlias()));
			}

			subset.setColumns(all);

			Condition having = subset.getHaving();
			List havingParts = query.getItems(ClauseType.HAVING);
			ItemList columns = new ItemList();

			collectColumns(having, havingParts, columns, query, true);

			String alias = ((TableReference) from.get(0)).getAlias();
			table = TableReference.builder(((TableReference) from.get(0)).getName())
					.withSubquery(select).withAlias(alias).build();

			subset.setTable(table);

			// The outer alias list acts as the source and the inner columns as the target; the
			// mapped HAVING then becomes the outer WHERE.
			Hashtable index = buildRenameMap(state, query, columns, table,
					all, to, null, new ItemList(), ClauseType.HAVING);

			select.setColumns(to);
			subset.setWhere(rewriteWithHashtable(having, index));
			subset.setHaving((Condition) null);
			replaceImplicitItems(to, state);

			return subset;
		}
		return null;
	}

}
