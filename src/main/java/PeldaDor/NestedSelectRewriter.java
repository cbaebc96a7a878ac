/*
 * Rewrites a SELECT whose selected function columns need underlying columns into an outer query
 * over a nested copy of the statement. Subclasses decide which function columns qualify and which
 * columns each needs. Those columns are added to the inner select list, reusing existing ones or
 * giving new ones generated aliases. The function's references are then repointed at the inner
 * query alias. A null result means no rewrite applies.
 */
package PeldaDor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * This is a query rewriting rule that rewrite nested SELECT queries by adding
 * the columns list to the inner query that needed by the outer query.
 */
public abstract class NestedSelectRewriter extends RewriterBase
{
	/**
	 * Fixed alias for the inner query; when it is null, a generated name is used on each rewrite.
	 */
	private final String alias;

	public NestedSelectRewriter(RewriteContext rc)
	{
		this(rc, null);
	}

	public NestedSelectRewriter(RewriteContext rc, String alias)
	{
		super(rc);
		this.alias = alias;
	}

	@Override
	protected SelectStatement rewrite(RewriteContext rc, RewriteState state) throws Exception
	{
		// There is nothing to rewrite without select items or for a set operation, so null is
		// returned.
		List<?> selectList = rc.getItems(ClauseType.COLUMNS);
		if(selectList == null || selectList.isEmpty())
			return null;

		Statement statement = rc.getStatement();

		if(statement instanceof SetOperationStatement)
			return null;

		ItemList<ColumnReferenceItem> columnList = statement.getColumns();
		ExpressionFormatter formatter = ExpressionFormatter.getInstance();
		// Keys are the formatted column text compared ignoring case, so a later duplicate replaces
		// an earlier one.
		Map<String, ColumnReferenceItem> existingColumns = new TreeMap<String, ColumnReferenceItem>(String.CASE_INSENSITIVE_ORDER);
		for(ColumnReferenceItem colItem : columnList)
			existingColumns.put(formatter.formatExpression(colItem), colItem);

		// newColumns holds only the added inner columns and aliasMap dedupes them across
		// functions. modifiedColumns becomes the inner select list and modifiedSelectList the
		// outer one.
		ItemList<ColumnReferenceItem> newColumns = new ItemList<ColumnReferenceItem>();
		Map<String, ColumnReferenceItem> aliasMap = new HashMap<String, ColumnReferenceItem>();
		ItemList<ColumnReferenceItem> modifiedColumns = new ItemList<ColumnReferenceItem>();
		ItemList<ColumnReferenceItem> modifiedSelectList = new ItemList<ColumnReferenceItem>();
		String queryAlias = alias != null ? alias : generateName("NESTED_QUERY_mq1234567890");
		for(ColumnReferenceItem column : columnList)
		{
			ColumnReferenceItem itemToBeModified = (ColumnReferenceItem) column.clone();

			// Only function columns that have arguments, appear among the context's COLUMNS items
			// and are accepted by the subclass get expanded. All others pass through unchanged to
			// the inner query.
			if((column instanceof FunctionColumn) && !((FunctionColumn) column).getArguments().isEmpty() && selectList.contains(column) && isRewritable(rc, (FunctionColumn)column))
			{
				ItemList<ColumnReferenceItem> nestedColumns = expandColumns(rc, statement.getTable(), (FunctionColumn)column);
				// If expansion yields nothing, the original function stays in the inner list and
				// never reaches the outer list.
				if(nestedColumns == null || nestedColumns.isEmpty())
				{
					modifiedColumns.add(itemToBeModified);
					continue;
				}

				for(ColumnReferenceItem nestedColumn : nestedColumns)
				{
					String unqualifiedName = formatter.formatExpression(nestedColumn);
					String qualifiedName = formatter.formatTable(statement.getTable()) + "." + unqualifiedName;

					// An existing column is reused by its alias when it matches by bare or
					// table-qualified text. For example, with table T, nested column X matches an
					// existing X or T.X.
					String columnKey = null;
					if(existingColumns.containsKey(unqualifiedName))
						columnKey = unqualifiedName;
					else if(existingColumns.containsKey(qualifiedName))
						columnKey = qualifiedName;

					String newAlias;
					if(columnKey != null)
						newAlias = existingColumns.get(columnKey).getAlias();
					else
					{
						// A column already added for an earlier function is reused, so two
						// functions that both need X add it only once.
						ColumnReferenceItem modifiedColumn = aliasMap.get(unqualifiedName);

						if(modifiedColumn == null)
						{
							newAlias = generateName("HPC0123456789");
							ColumnReferenceItem aliasedColumn = nestedColumn;
							if(!newAlias.equals(nestedColumn.getAlias()))
								aliasedColumn = new ColumnBuilder().from(nestedColumn).alias(newAlias).build();

							newColumns.add(aliasedColumn);
							aliasMap.put(unqualifiedName, aliasedColumn);
							modifiedColumns.add(aliasedColumn);
						}
						else
							newAlias = modifiedColumn.getAlias();
					}

					// Each reference to this nested column inside the function copy becomes
					// queryAlias.newAlias.
					itemToBeModified = new AliasColumnRewriter(nestedColumn, queryAlias, newAlias).apply(itemToBeModified);
				}

				modifiedSelectList.add(itemToBeModified);
			}
			else
				modifiedColumns.add(itemToBeModified);
		}

		// When no function was expanded, the statement is left alone.
		if(modifiedSelectList.isEmpty())
			return null;

		// The inner query gets the alias-ruled clone with modifiedColumns, and the outer query
		// selects only the rewritten functions. The newly added columns are exposed as output
		// columns of the result.
		ScopeContext copyStatement = applyDialectRewrite(rc, (ScopeContext)statement.clone());
		ScopeContext nestedStatement = new RewrittenSelect(copyStatement, true, RewrittenSelect.Mode.Full);
		nestedStatement.setColumns(modifiedColumns);

		ScopeContext parentStatement = wrapInOuterQuery(nestedStatement, queryAlias, null, modifiedSelectList);
		RewrittenSelect resultStatement = new RewrittenSelect(parentStatement, false, RewrittenSelect.Mode.None);
		resultStatement.getOutputColumns().addAll(newColumns);

		return resultStatement;
	}

	protected abstract ItemList<ColumnReferenceItem> expandColumns(RewriteContext rc, TableReference table,
			FunctionColumn column) throws Exception;

	protected abstract boolean isRewritable(RewriteContext rc, FunctionColumn column) throws Exception;

	private ScopeContext applyDialectRewrite(RewriteContext rc, ScopeContext statement)
	{
		RuleSet ruleset = RuleSet.fromNames(getReservedNames());
		AliasRule aliasRule = new AliasRule();
		return (ScopeContext)aliasRule.apply(ruleset, statement, rc.getOptions());
	}

	protected abstract String[] getReservedNames();

	/**
	 * Replaces references to one column object, matched by identity, with a column on the given
	 * table alias. Bound values, parameters and aliased expressions are left as they are.
	 */
	class AliasColumnRewriter extends TreeRewriter
	{
		private final ColumnReferenceItem target;
		private final String tableAlias;
		private final String columnName;

		public AliasColumnRewriter(ColumnReferenceItem target, String tableAlias, String columnName)
		{
			super();
			this.target = target;
			this.tableAlias = tableAlias;
			this.columnName = columnName;
		}

		public ColumnReferenceItem apply(ColumnReferenceItem itemToBeModified) throws Exception
		{
			return rewriteColumn(itemToBeModified);
		}

		@Override
		protected Expression rewriteExpression(Expression expr) throws Exception {
			if((expr instanceof BoundValue) || (expr instanceof ParameterExpression))
				return expr;

			return super.rewriteExpression(expr);
		}

		@Override
		protected ColumnReferenceItem rewriteColumn(ColumnReferenceItem item) throws Exception
		{
			if(item instanceof AliasedExpression)
				return item;

			if(item == target)
				return new ColumnExpression(TableReference.builder(tableAlias).build(), columnName);

			return super.rewriteColumn(item);
		}
	}
}
