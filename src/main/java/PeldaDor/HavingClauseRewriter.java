package PeldaDor;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class HavingClauseRewriter extends RewriterBase {

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Condition rewriteWithHashtable(Condition condition,
			Hashtable<SelectItem, SelectItem> mapping) {
		return (Condition) substitute((Expression) condition, mapping);
	}

	/**
	 * When every item is implicit nothing changes. Otherwise each implicit item becomes a NULL
	 * literal that keeps its alias and name, with one warning per item.
	 */
	protected static void replaceImplicitItems(ItemList<SelectItem> items,
			RewriteContext context) throws Exception {
		int i = 0;

		for (int j = 0; j < items.size(); j++) {
			ComplexName name = ((SelectItem) items.get(j)).getComplexName();

			if (name != null) {
				ColumnMeta2 cmeta = name.getColumn();
				if ((cmeta != null) && (cmeta.getProperty("implicit_item") != null)) {
					i++;
				}
			}
		}

		if (i == items.size())
			return;

		RewriteLogger logger = StatementHandler.logger(context);

		for (int j = 0; j < items.size(); j++) {
			SelectItem item = (SelectItem) items.get(j);
			ComplexName name = item.getComplexName();

			if (name != null) {
				ColumnMeta2 cmeta = name.getColumn();
				if ((cmeta != null) && (cmeta.getProperty("implicit_item") != null)) {
					SelectItem replacement = new LiteralExpression(item.getAlias(),
							new BoundValue(NullValue.instance()), true);

					replacement.setComplexName(name);

					// Remove then insert at j keeps the size and positions, so the loop index
					// stays valid.
					items.removeAt(j);
					items.add(j, replacement);

					logger.log("Implicitly queried column replaced with NULL constant.",
							Severity.WARNING);
				}
			}
		}
	}

	public HavingClauseRewriter(QueryContext query) {
		super(query);
	}

	public static Condition rewriteHaving(RewriteContext rwctx,
			QueryContext query, Condition condition, QualifiedName2 qname,
			ItemList<SelectItem> from, ItemList<SelectItem> to,
			Hashtable<String, String> index, ItemList<SelectItem> allColumns)
			throws Exception {

		// A missing HAVING passes through as null.
		if (condition == null) {
			return null;
		}

		List condParts = query.getConditions(ClauseType.Having);
		ItemList complexColumns = new ItemList();

		collectColumns(condition, condParts, complexColumns, query, true);

		Hashtable hash = mapColumns(rwctx, query, complexColumns,
				qname, from, to, index, allColumns, ClauseType.Having);

		return rewriteWithHashtable(condition, hash);
	}

	/**
	 * Only a single, non-derived source is handled. The query becomes an inner select wrapped by
	 * an outer one that filters on the old HAVING as a WHERE.
	 */
	@Override
	protected SelectStatement rewriteSubquery(QueryContext query, RewriteContext rwctx)
			throws Exception {

		Statement sql = query.getStatement();
		if (!(sql instanceof ScopeContext))
			return null;

		ItemList from = ((ScopeContext) sql).getFrom();

		if (from == null) {
			return null;
		}

		int fc = from.size();
		if (fc != 1)
			return null;

		QualifiedName2 qn = (QualifiedName2) from.get(0);
		if (qn.isDerived()) {
			return null;
		}

		if (fc == 1) {
			ScopeContext select = (ScopeContext) sql.clone();
			// Cloned before select is trimmed, so the outer query keeps ORDER BY, LIMIT, OFFSET
			// and HAVING, while the inner keeps WHERE, joins and grouping.
			ScopeContext subset = (ScopeContext) select.clone();

			subset.setWhere((Condition) null);
			subset.setSource((QualifiedName2) null);
			subset.setGroupBy(new ItemList(), select.getGroupByOption());
			subset.setJoins(new ItemList());
			select.setLimit((Expression) null);
			select.setOffset((Expression) null);
			select.setOrderBy(new ItemList());
			select.setHaving((Condition) null);

			ItemList to = select.getColumns();
			ItemList all = new ItemList();
			// Each outer column refers to an inner column by its alias, used as both name and
			// alias.
			for (Iterator it = to.iterator(); it.hasNext();) {
				SelectItem item = (SelectItem) it.next();
				all.add(new ColumnExpression(item.getAlias(), item
						.getAlias()));
			}

			subset.setColumns(all);

			// Read before the clear at the end of this block.
			Condition having = subset.getHaving();
			List having2 = query.getConditions(ClauseType.Having);
			ItemList columns = new ItemList();

			collectColumns(having, having2, columns, query, true);

			String alias = ((QualifiedName2) from.get(0)).getAlias();
			qn = QualifiedName2.builder(((QualifiedName2) from.get(0)).getName())
					.subquery(select).alias(alias).build();

			subset.setSource(qn);

			Hashtable index = mapColumns(rwctx, query, columns, qn,
					all, to, null, new ItemList(), ClauseType.Having);

			select.setColumns(to);
			subset.setWhere(rewriteWithHashtable(having, index));
			subset.setHaving((Condition) null);
			// Runs on the inner column list after it is set back on select.
			replaceImplicitItems(to, rwctx);

			return subset;
		}
		return null;
	}

}
