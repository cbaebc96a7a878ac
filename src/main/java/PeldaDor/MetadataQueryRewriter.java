/*
 * A request-processing stage that detects metadata queries and narrows them to one table and
 * schema. process runs a MetadataQueryAnalyzer over the statement. If the analyzer reports a
 * metadata query, a MetadataFilter built from its table-name value, schema value and table
 * reference rewrites the request in place. Errors are logged at level 2 and swallowed, and the
 * request then passes to the next processor if there is one.
 */
package PeldaDor;

final class MetadataQueryRewriter extends RequestProcessor
{
	public MetadataQueryRewriter(RequestProcessor previous)
	{
		super(previous);
	}

	class MetadataFilter extends TreeRewriter
	{
		private final SqlValue tableNameValue;
		private final SqlValue schemaValue;
		private final TableReference tableRef;

		public MetadataFilter(SqlValue tableNameValue, SqlValue schemaValue, TableReference tableRef)
		{
			super();
			this.tableNameValue = tableNameValue;
			this.schemaValue = schemaValue;
			this.tableRef = tableRef;
		}

		@Override
		protected Condition rewriteCondition(Condition condition) throws Exception
		{
			return super.rewriteCondition(condition);
		}

		@Override
		protected JoinClause rewriteJoin(JoinClause join) throws Exception
		{
			// When the source is itself a SELECT, the filter is pushed into it as well as onto the
			// join condition, if that SELECT is the compared table or is joined to its TABLE_NAME.
			SelectStatement query = join.getTable().getSubquery();
			String alias = join.getTable().getAlias();
			// A join counts as compared when its alias equals the table name, ignoring case. It
			// also counts when any equality in its condition links that alias and table with
			// TABLE_NAME on both sides.
			boolean compared = StringUtil.equalsIgnoreCase(alias, tableRef.getName());
			ItemList<OperatorExpression> equalities = new ItemList<OperatorExpression>();
			ExpressionUtils.extractEqualities(join.getCondition(), equalities, new ItemList<Condition>());
			for(OperatorExpression equality : equalities)
				compared |= ExpressionUtils.isEqualityBetween(equality, alias, tableRef.getName()) && StringUtil.equalsIgnoreCase("TABLE_NAME", ((ColumnExpression) equality.getLeft()).getName())
						&& StringUtil.equalsIgnoreCase("TABLE_NAME", ((ColumnExpression) equality.getRight()).getName());
			if(query != null && compared)
				query.addCondition(new LogicalCondition(new OperatorExpression(new ColumnExpression("TABLE_NAME"), ComparisonOperator.EQUAL, new BoundValue(tableNameValue)), LogicalOperator.And,
						new OperatorExpression(new ColumnExpression("TABLE_SCHEMA"), ComparisonOperator.EQUAL, new BoundValue(schemaValue))));

			// Every join gets this filter, compared or not. It qualifies TABLE_NAME and
			// TABLE_SCHEMA with the compared table's name and is ANDed after any existing join
			// condition; the join type and table are kept.
			TableReference viewName = TableReference.builder(tableRef.getName()).build();
			LogicalCondition whereExpr = new LogicalCondition(
					new OperatorExpression(new ColumnExpression(viewName, "TABLE_NAME"), ComparisonOperator.EQUAL, new BoundValue(tableNameValue)), LogicalOperator.And,
					new OperatorExpression(new ColumnExpression(viewName, "TABLE_SCHEMA"), ComparisonOperator.EQUAL, new BoundValue(schemaValue)));
			if(join.getCondition() != null)
				whereExpr = new LogicalCondition(join.getCondition(), LogicalOperator.And, whereExpr);

			return new JoinClause(join.getJoinType(), join.getTable(), whereExpr);
		}
	}

	@Override
	public StatementWrapper process(StatementWrapper request)
	{
		MetadataQueryAnalyzer queryAnalyzer = new MetadataQueryAnalyzer();
		try
		{
			request.getStatement().accept(queryAnalyzer);
			if(queryAnalyzer.isMetadataQuery())
			{
				MetadataFilter filter = new MetadataFilter(queryAnalyzer.getTableNameValue(), queryAnalyzer.getSchemaValue(), queryAnalyzer.getTableRef());
				filter.rewriteRequest(request);
			}
		} catch(Exception ex)
		{
			// Rewrite failures do not stop the pipeline; the request still continues to the next
			// stage.
			if(logger != null)
				logger.log(2, logSource, StringUtil.getErrorMessage(ex));
		}

		if(next != null)
			return next.process(request);

		return request;
	}

}
