package PeldaDor;

import java.util.Iterator;

/**
 * MERGE INTO [target table]
 * USING [source table | subquery]
 * ON [results expression]
 * WHEN MATCHED THEN
 * 		{UPDATE statement | DELETE FROM statement}
 * WHEN NOT MATCHED THEN
 * 		INSERT statement
 *
 */
public class MergeStatement extends Statement {
	// Statement specific fields
	private TableReference usingSource;
	private Condition onCondition;
	/**
	 * Holds one action per WHEN clause, in parse order, and starts empty so that copyFrom() can
	 * append to it.
	 */
	private ItemList<MergeAction> mergeActions = new ItemList<MergeAction>();

	/**
	 * Creates an empty MERGE statement.
	 * @param context The connection context
	 */
	public MergeStatement(ConnectionContext context) {
		super(context);
	}

	/**
	 * Creates a MERGE statement with the given parameters
	 * @param reader The record reader
	 * @param context The connection context
	 * @throws Exception
	 */
	public MergeStatement(TokenReader reader, ConnectionContext context) throws Exception {
		super(context);

		if (reader.atEnd()) {
			throw reader.createError(MessageFormatter.format(
					"Empty statement.", reader.atEnd()));
		}

		// Skip the MERGE keyword, then expect INTO.
		reader.next();
		reader.expect("INTO");

		// Parse target name.
		ScopeContext scope = new ScopeContext(context);
		SqlParser.parseTable(context, scope, reader);

		// Note target name and table.
		targetName = scope.getTargetName();
		targetTable = scope.getTable();

		// Correct table name?
		if (targetTable == null || StringUtil.isEmpty(targetTable.getName()))
			throw reader.createError(MessageFormatter.format("Expected table name but statement ended prematurely."));

		// Expect USING.
		reader.expect("USING");

		// Parse definition (table or sub-SELECT).
		scope = new ScopeContext(context);
		// A fresh scope here means only the USING source's items are copied into this statement
		// below, not the target's.
		SqlParser.parseTable(context, scope, reader);

		// Note using source.
		usingSource = scope.getTable();

		if (usingSource == null || StringUtil.isEmpty(usingSource.getName()))
			throw reader.createError(MessageFormatter.format("Expected table name but statement ended prematurely."));

		// Add used items.
		ItemList<ColumnExpression> items = scope.getItems();

		// A null or empty item list adds nothing.
		if (items != null && items.size() > 0)
			getItems().addAll(items);

		// Expect ON.
		reader.expect("ON");

		// Parse ON condition.
		onCondition = parseOnCondition(reader, this);

		// Parse WHEN MATCHED / WHEN NOT MATCHED clauses.
		parseWhenClauses(reader);
	}

	/**
	 * Set merge actions
	 * @param actions
	 */
	public void setMergeActions(ItemList<MergeAction> actions) {
		mergeActions = actions;
	}

	/**
	 * Get USING source name.
	 * @return TableReference
	 */
	public TableReference getUsingSource() {
		return usingSource;
	}

	/**
	 * Get values for matching.
	 * @return Condition
	 */
	public Condition getOnCondition() {
		return onCondition;
	}

	/**
	 * Get WHEN clauses actions.
	 * @return ItemList (MergeAction)
	 */
	public ItemList<MergeAction> getMergeActions() {
		return mergeActions;
	}

	/**
	 * Accepts visitors.
	 */
	@Override
	public void accept(Visitor visitor) throws Exception {
		// First visit the tables and the condition.
		targetTable.accept(visitor);

		// The target table, the USING source and the ON condition must all be non-null here; the
		// single-argument constructor leaves the last two unset.
		usingSource.accept(visitor);

		onCondition.accept(visitor);

		// Then visit the expressions.
		for (Iterator<MergeAction> iter = mergeActions.iterator(); iter.hasNext();) {
			// DELETE actions carry no expressions and are skipped. Every element of an assignment
			// or value list must be a ColumnReferenceItem, or the cast below throws.
			MergeAction action = iter.next();
			ItemList<?> list = null;

			if (action instanceof UpdateAction)
				list = ((UpdateAction) action).getAssignments();
			else if (action instanceof InsertAction)
				list = ((InsertAction) action).getValues();
			else
				continue;

			for (Iterator<?> items = list.iterator(); items.hasNext();) {
				Object obj = items.next();
				((ColumnReferenceItem) obj).accept(visitor);
			}
		}
	}

	/**
	 * Clones the statement and returns a new instance.
	 */
	@Override
	public Object clone() {
		// copyFrom() copies this statement's state into the new instance.
		MergeStatement stm = new MergeStatement(null);
		stm.copyFrom(this);

		return stm;
	}

	/**
	 * Assigns the properties of the given MERGE statement to this one.
	 * @param s The MERGE statement to assign from
	 */
	@Override
	protected void copyFrom(Statement s) {
		super.copyFrom(s);

		MergeStatement stm = (MergeStatement) s;
		// Both fields must be non-null; the copy gets their clone() results.
		usingSource = (TableReference) stm.usingSource.clone();
		onCondition = (Condition) stm.onCondition.clone();

		// Clone merge actions.
		for (Iterator<MergeAction> iter = stm.mergeActions.iterator(); iter.hasNext();) {
			MergeAction action = iter.next();
			MergeAction copy = null;

			// The action kind is read from getType() here, while accept() uses instanceof.
			if (action.getType() == MergeActionType.MERGE_UPDATE) {
				ItemList<ColumnReferenceItem> list = ((UpdateAction) action).getAssignments();
				copy = new UpdateAction((ItemList<ColumnReferenceItem>) list.clone());
			} else if (action.getType() == MergeActionType.MERGE_INSERT) {
				ItemList<ColumnReferenceItem> list = ((InsertAction) action).getValues();
				copy = new InsertAction((ItemList<ColumnReferenceItem>) list.clone());
			} else if (action.getType() == MergeActionType.MERGE_DELETE) {
				copy = new DeleteAction();
			}

			// Copies are appended, so the new statement keeps the source's WHEN clause order.
			mergeActions.add(copy);
		}
	}

	/**
	 * Returns the specific qualified name by the given name.
	 * @param name The name to search for
	 * @return TableReference
	 */
	@Override
	public TableReference findTable(String name) {
		// Table names are compared before schemas. For example, with USING s.t and target x.s,
		// findTable("s") returns the target.
		TableReference source = getUsingSource();
		TableReference target = getTargetTable();

		// Compare the given table name against the two others.
		if (StringUtil.namesEqual(source.getName(), name))
			return source;
		if (StringUtil.namesEqual(target.getName(), name))
			return target;

		// Compare the given schema against the two others.
		if (StringUtil.namesEqual(source.getSchema(), name))
			return source;
		if (StringUtil.namesEqual(target.getSchema(), name))
			return target;

		// Look into base statements.
		return super.findTable(name);
	}

	// --- Private methods ----------------------------------------------

	private void parseWhenClauses(TokenReader reader) throws Exception {
		// Each pass must consume one whole WHEN clause or throw.
		while (!reader.peek().isEnd()) {
			// The lookahead restores the reader position, so the keywords are read again below.
			if (isWhenMatched(reader)) {
				// MATCHED branch.
				reader.next(); // WHEN
				reader.next(); // MATCHED
				reader.next(); // THEN

				// The token after THEN selects the action; anything other than DELETE or UPDATE is
				// an error.
				Token token = reader.next();

				if (token.matches("DELETE")) {
					// DELETE
					mergeActions.add(new DeleteAction());
				} else if (token.matches("UPDATE")) {
					// UPDATE clause.
					reader.expect("SET");
					// Parse column assignments.
					ItemList<ColumnReferenceItem> list = parseSetClauses(reader, this);
					mergeActions.add(new UpdateAction(list));
				} else {
					throw reader.createError(MessageFormatter.format("Syntax error near [{0}]", reader.getPosition()));
				}
			} else if (isWhenNotMatched(reader)) {
				// NOT MATCHED branch.
				reader.next(); // WHEN
				reader.next(); // NOT
				reader.next(); // MATCHED
				reader.next(); // THEN
				// INSERT must be followed by a column list in parentheses and then by VALUES
				// (...).
				reader.expect("INSERT");

				// Parse column list.
				reader.expect("(");
				ItemList<ColumnReferenceItem> columns = SqlParser.parseColumnReferences(reader, this);
				reader.expect(")");

				// Parse VALUES clause.
				reader.expect("VALUES");
				reader.expect("(");

				// Parse values.
				parseValues(reader, columns, this);
				reader.expect(")");

				// By this point parseValues has put the parsed values into the column entries,
				// matched by position.
				mergeActions.add(new InsertAction(columns));
			} else {
				throw reader.createError(MessageFormatter.format("Syntax error near [{0}]", reader.getPosition()));
			}
		}
	}

	/**
	 * Always returns a Condition. A non-condition expression is wrapped in an IS comparison
	 * against true. A boolean literal whose type does not accept true becomes TRUE_CONDITION.
	 */
	private static Condition parseOnCondition(TokenReader reader, Statement stm) throws Exception {
		Expression cond = SqlParser.parseExpression(reader, stm);

		// Evaluate the given expression.
		if (cond instanceof BoundValue && cond.getDataType().getCategory() == DataType.BOOLEAN) {
			// Literal boolean value. If it does not accept true, use the
			// fixed condition instead.
			if (!cond.getDataType().accepts(true))
				cond = OperatorExpression.TRUE_CONDITION;
		} else if (!(cond instanceof Condition)) {
			// Expression is not a condition. Wrap it in an IS predicate.
			cond = new OperatorExpression(cond, ComparisonOperator.IS, "PREDICT TRUE", new BoundValue(SqlValue.trueValue()));
		}

		return (Condition) cond;
	}

	/**
	 * Parses a comma-separated list of "column = value" pairs. For example, "a = 1, b = c" yields
	 * two entries. Parsing stops at the first token after a value that is not a comma.
	 */
	private static ItemList<ColumnReferenceItem> parseSetClauses(TokenReader reader, Statement stm) throws Exception {
		ItemList<ColumnReferenceItem> list = new ItemList<ColumnReferenceItem>();

		while (true) {
			// The token is captured before parsing, so the error message names the place where the
			// assignment began.
			Token token = reader.peek();

			// Parse assignment expression.
			Expression expr = SqlParser.parseExpression(reader, stm);

			// Only "ColumnName = Value" assignments are supported in the merge-update clause.
			if (!(expr instanceof OperatorExpression)
				|| !(((OperatorExpression) expr).getLeft() instanceof ColumnExpression)) {
				throw reader.createError(MessageFormatter.format(
						"Expected a column name or ','. Found '{0}' instead.", new Object[] { token.value }));
			}

			//
			// Operator "=" should follow.
			//

			if (((OperatorExpression) expr).getOperator() != ComparisonOperator.EQUAL) {
				throw reader.createError(MessageFormatter.format(
						"Expected '=' but found '{0}'.", new Object[] { ((OperatorExpression) expr).getOperator() }));
			}

			// This is a "ColumnName = Value" expression.
			ColumnExpression column = (ColumnExpression) ((OperatorExpression) expr).getLeft();
			Expression value = ((OperatorExpression) expr).getRight();

			// The table qualifier of the column is kept along with the parsed value.
			list.add(new ColumnExpression(column.getTable(), column.getColumnName(), null, value));

			if (!reader.peek().matches(",")) {
				break;
			}

			// Eat it and proceed to next column.
			reader.next();
		}

		return list;
	}

	/**
	 * Replaces the column entries in place, by position. More values than columns throws, and an
	 * empty column list throws before any value is read. With columns (a, b, c) and VALUES (1, 2),
	 * only a and b receive values.
	 */
	private static void parseValues(TokenReader reader, ItemList<ColumnReferenceItem> list, Statement stm) throws Exception {
		// Parse values.
		int colIndex = 0;

		while (true) {
			if (colIndex >= list.size())
				throw reader.createError(MessageFormatter.format("VALUES clause does not match with columns list."));

			// Parse value.
			Expression expr = SqlParser.parseExpression(reader, stm);

			// No value parsed?
			if (!(expr instanceof Expression))
				throw reader.createError(MessageFormatter.format("Expected value but statement ended prematurely."));

			//
			// Assign the parsed value to the corresponding column.
			//

			if (list.size() > 0) {
				// Each entry in the column list must be a ColumnExpression.
				ColumnExpression column = (ColumnExpression) list.get(colIndex);
				list.set(colIndex, new ColumnExpression(column.getTable(), column.getColumnName(), null, expr));
			}

			colIndex++;

			if (!reader.peek().matches(","))
				break;

			// Escape the comma.
			reader.next();
		}
	}

	/**
	 * Lookahead for WHEN MATCHED THEN. The position from getPosition() is handed back to
	 * setPosition() on both outcomes. Reading stops at the first keyword that does not match.
	 */
	private static boolean isWhenMatched(TokenReader reader) throws Exception {
		boolean matched = false;

		if (reader != null && !reader.atEnd()) {
			int position = reader.getPosition();

			// Check signature.
			if (reader.next().matches("WHEN")
					&& reader.next().matches("MATCHED")
					&& reader.next().matches("THEN")) {
				matched = true;
			}

			reader.setPosition(position);
		}

		return matched;
	}

	/**
	 * Same lookahead for the four-keyword form. It runs only after the WHEN MATCHED check has
	 * failed.
	 */
	private static boolean isWhenNotMatched(TokenReader reader) throws Exception {
		boolean matched = false;

		if (reader != null && !reader.atEnd()) {
			int position = reader.getPosition();

			// Check signature.
			if (reader.next().matches("WHEN")
					&& reader.next().matches("NOT")
					&& reader.next().matches("MATCHED")
					&& reader.next().matches("THEN")) {
				matched = true;
			}

			reader.setPosition(position);
		}

		return matched;
	}
}
