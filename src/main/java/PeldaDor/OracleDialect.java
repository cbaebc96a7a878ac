/*
 * Oracle-specific parsing and SQL formatting for a connection context. On the parsing side,
 * resolveName upper-cases unquoted names, parseAlterAction reads ADD, MODIFY, DROP COLUMN and
 * RENAME forms and returns null when followedBy matches a constraint keyword, and
 * parseColumnDefinition reads a column spec plus its trailing options. On the formatting side,
 * alterTableSql renders table actions in Oracle syntax and formatColumnDefinition writes
 * AUTOINCREMENT as GENERATED ALWAYS AS IDENTITY. Every quoted name goes through the replaceable
 * quoter field, and any case not handled here falls through to ConnectionContext.
 */
package PeldaDor;

public class OracleDialect extends ConnectionContext {

	/**
	 * Every quoteName call uses this quoter, so setQuoter changes the quoting of all names
	 * formatted after it.
	 */
	private IdentifierQuoter quoter = IdentifierQuoter.DEFAULT;

	/**
	 * Type names that ColumnParser may recognise when reading a column type, including multi-word
	 * names.
	 */
	private static final String[] SQL_TYPE_NAMES = { "VARCHAR2", "NVARCHAR2", "NUMBER", "FLOAT", "LONG", "DATE",
			"BINARY_FLOAT", "BINARY_DOUBLE", "TIMESTAMP", "INTERVAL YEAR", "INTERVAL DAY", "RAW", "LONG RAW", "ROWID",
			"UROWID", "CLOB", "NCLOB", "BLOB", "BFILE", "NATIONAL CHARACTER VARYING", "NATIONAL CHAR VARYING",
			"NATIONAL CHARACTER", "NATIONAL CHAR", "CHARACTER VARYING", "CHARACTER", "CHAR VARYING", "NCHAR VARYING",
			"VARCHAR", "NUMERIC", "DECIMAL", "DEC", "INTEGER", "INT", "SMALLINT", "DOUBLE PRECISION", "REAL", "CHAR",
			"NCHAR" };

	public void setQuoter(IdentifierQuoter quoter) {
		this.quoter = quoter;
	}

	@Override
	public IdentifierQuoter getQuoter() {
		return quoter;
	}

	@Override
	public String formatTableAlias(TableReference qualifiedName) throws Exception {
		StringBuilder builder = new StringBuilder();
		// The alias follows a single space with no AS; without an alias the result is empty.
		if (qualifiedName.hasAlias()) {
			builder.append(" ");
			builder.append(quoteName(qualifiedName.getAlias()));
		}
		return builder.toString();
	}

	/**
	 * The name a token stands for: quoted names (and string literals) as written, unquoted ones in
	 * upper case, as Oracle stores them.
	 */
	@Override
	public String resolveName(Token name) throws Exception {
		// Locale.ROOT keeps the upper-casing independent of the default locale, e.g. unquoted emp
		// resolves to EMP on any system.
		return name.quoted || name.type == TokenType.String ? name.text : name.text.toUpperCase(java.util.Locale.ROOT);
	}

	@Override
	public String formatIdentifier(Token name) throws Exception {
		// Quoted tokens are returned as their text; unquoted ones are passed through
		// StringUtil.quoteText.
		if (name.quoted)
			return name.text;
		else
			return StringUtil.quoteText(name.text);
	}

	@Override
	public String formatColumnIdentifier(Token name) throws Exception {
		if (name.quoted)
			return name.text;
		else
			return StringUtil.quoteText(name.text);
	}

	@Override
	public String alterTableSql(AlterAction action) throws Exception {
		if (action instanceof TableAlterAction) {
			TableAlterAction tableAction = (TableAlterAction) action;
			ActionKind kind = tableAction.getKind();
			ItemList<ColumnDefinition> columnDefs = tableAction.getColumns();
			if (kind == ActionKind.ADD_COLUMN) {
				// An empty list is rejected; two or more definitions are joined by commas inside
				// one ADD (...), each starting with the space formatColumnDefinition writes first.
				if (columnDefs.isEmpty())
					throw ErrorFactory.create("Add column action must have one column definition.");
				StringBuffer buffer = new StringBuffer();
				buffer.append(" ADD (");
				for (int i = 0; i < columnDefs.size(); i++)
					buffer.append(i > 0 ? "," : "").append(formatColumnDefinition(columnDefs.get(i)));
				buffer.append(")");
				return buffer.toString();
			} else if (kind == ActionKind.ALTER_COLUMN) {
				// MODIFY renders exactly one column with only its name and data type; default,
				// generation and nullability are not written.
				if (columnDefs.size() != 1)
					throw ErrorFactory.create("Alter column action must have one column definition.");
				StringBuffer buffer = new StringBuffer();
				buffer.append(" MODIFY (");
				ColumnDefinition columnDef = columnDefs.get(0);
				buffer.append(quoteName(columnDef.name));
				buffer.append(" ").append(ColumnParser.formatDataType(columnDef.typeName, columnDef.size, columnDef.scale));
				buffer.append(")");
				return buffer.toString();
			} else if (kind == ActionKind.DROP_COLUMN) {
				StringBuffer buffer = new StringBuffer();
				buffer.append(" DROP COLUMN");
				// Exactly one column is required, so the SQL names a single column.
				if (columnDefs.size() != 1)
					throw ErrorFactory.create("Drop column action must have one column definition.");
				ColumnDefinition columnDef = columnDefs.get(0);
				buffer.append(" ").append(quoteName(columnDef.name));
				return buffer.toString();
			} else if (kind == ActionKind.RENAME_TABLE) {
				// The cast relies on RENAME_TABLE actions being RenameTableAction; only the new
				// table name is written, without schema.
				RenameTableAction renameTableAction = (RenameTableAction) tableAction;
				StringBuffer buffer = new StringBuffer();
				buffer.append(" RENAME TO");
				buffer.append(" ").append(quoteName(renameTableAction.getTable().getName()));
				return buffer.toString();
			} else if (kind == ActionKind.RENAME_COLUMN) {
				RenameColumnAction renameColumnAction = (RenameColumnAction) tableAction;
				StringBuffer buffer = new StringBuffer();
				buffer.append(" RENAME COLUMN");
				buffer.append(" ").append(quoteName(renameColumnAction.getOldColumn().getName()));
				buffer.append(" TO ").append(quoteName(renameColumnAction.getNewColumn().getName()));
				return buffer.toString();
			}
		}
		// Other kinds and non-table actions are formatted by the base class.
		return super.alterTableSql(action);
	}

	@Override
	public AlterAction parseAlterAction(TokenReader reader) throws Exception {
		Token token = reader.peek();
		// Constraints are left to AlterTableStatement.
		if (followedBy(reader, "CONSTRAINT", "PRIMARY", "UNIQUE", "CHECK", "FOREIGN"))
			return null;
		if (token.isKeyword("ADD")) {
			ItemList<ColumnDefinition> columnDefs = new ItemList<ColumnDefinition>();
			reader.next();
			// ADD ( a INT, b INT ) adds each column of the list.
			boolean list = reader.peek().isKeyword("(");
			if (list)
				reader.next();
			// From the second pass on, next skips the comma the loop condition peeked. For ADD (a
			// INT, b INT): '(' is consumed, a is parsed, ',' is seen and skipped, b is parsed, and
			// ')' stops the loop and is expected. Without the list, the loop runs once.
			do {
				if (!columnDefs.isEmpty())
					reader.next();
				columnDefs.add(parseColumnDefinition(reader));
			} while (list && reader.peek().isKeyword(","));
			if (list)
				reader.expect(")");
			return new AddColumnAction(columnDefs, false, false);
		} else if (token.isKeyword("MODIFY")) {
			ItemList<ColumnDefinition> columns = new ItemList<ColumnDefinition>();
			reader.next();
			reader.expect("(");
			// MODIFY reads one name token and its type only; the first two type arguments become
			// size and scale, e.g. MODIFY (a NUMBER(10,2)) gives NUMBER with size 10 and scale 2.
			Token name = reader.next();
			ColumnDefinition columnDef = new ColumnDefinition();
			columnDef.name = ColumnParser.parseIdentifier(name, this);
			ColumnDefinitionParts parts = ColumnParser.parseTypeParts(reader, SQL_TYPE_NAMES);
			columnDef.typeName = parts.getTypeName();
			if (parts.getArguments().length >= 1) {
				columnDef.size = parts.getArguments()[0];
			}
			if (parts.getArguments().length >= 2) {
				columnDef.scale = parts.getArguments()[1];
			}
			columns.add(columnDef);
			reader.expect(")");
			return new AlterColumnAction(columns);
		} else if (token.isKeyword("DROP")) {
			ItemList<ColumnDefinition> columnDefs = new ItemList<ColumnDefinition>();
			reader.next();
			// DROP must be followed by COLUMN and a single name; IF EXISTS is not read here.
			reader.expect("COLUMN");
			Token name = reader.next();
			ColumnDefinition columnDef = new ColumnDefinition();
			columnDef.name = ColumnParser.parseIdentifier(name, this);
			columnDefs.add(columnDef);
			return new DropColumnAction(columnDefs, false);
		} else if (token.isKeyword("RENAME")) {
			reader.next();
			token = reader.peek();
			// RENAME TO gives a table rename carrying only the new name; RENAME COLUMN old TO new
			// gives a column rename, and any other form goes to the base class.
			if (token.isKeyword("TO")) {
				reader.next();
				String newName = ColumnParser.parseIdentifier(reader.next(), this);
				return new RenameTableAction(TableReference.builder(newName).build());
			} else if (token.isKeyword("COLUMN")) {
				reader.next();
				ColumnExpression oldName = SqlParser.parseColumnExpression(reader, this);
				reader.expect("TO");
				String newName = ColumnParser.parseIdentifier(reader.next(), this);
				return new RenameColumnAction(oldName, new ColumnExpression(newName));
			}
		}
		return super.parseAlterAction(reader);
	}

	/**
	 * Joins tokens from the current '(' up to its matching ')', putting a space before each token
	 * that is not a parenthesis. For (START WITH 1) the result is "( START WITH 1)". It must be
	 * called at a '(' or it stops after a single token.
	 */
	private String readBalancedTokens(TokenReader reader) throws Exception {
		String result = "";
		int level = 0;
		do {
			Token token = reader.peek();
			if (token.isKeyword("("))
				level++;
			else if (token.isKeyword(")"))
				level--;
			else
				result += " ";
			result += token.text;
			reader.next();
		} while (level > 0);
		return result;
	}

	@Override
	public ColumnDefinition parseColumnDefinition(TokenReader reader) throws Exception {
		// Counts parentheses: a leading '(' is consumed, and a ')' is consumed only while the
		// count is nonzero, so the ')' closing an ADD (...) list is left for the caller.
		int level = 0;
		if (reader.peek().isKeyword("(")) {
			reader.next();
			level++;
		}
		ColumnDefinition columnDef = ColumnParser.parseColumnSpec(reader, SQL_TYPE_NAMES, this);
		// Options are read in any order until a token that is not one of them, e.g. a NUMBER NOT
		// NULL PRIMARY KEY sets both nullable false and primaryKey.
		while (true) {
			Token token = reader.peek();
			if (token.isKeyword("(")) {
				reader.next();
				level++;
			} else if (token.isKeyword(")") && (level != 0)) {
				reader.next();
				level--;
			} else if (token.isKeyword("PRIMARY")) {
				reader.next();
				reader.expect("KEY");
				columnDef.primaryKey = true;
			} else if (token.isKeyword("NOT")) {
				reader.next();
				reader.expect("NULL");
				columnDef.nullable = false;
			} else if (token.isKeyword("AUTOINCREMENT")) {
				reader.next();
				columnDef.generation = "AUTOINCREMENT";
			} else if (token.isKeyword("GENERATED")) {
				reader.next();
				columnDef.generation = "GENERATED";
			} else if (token.isKeyword("ALWAYS")) {
				reader.next();
				if (!StringUtil.isBlank(columnDef.generation)) {
					reader.expect("AS");
					columnDef.generation = columnDef.generation + " ALWAYS AS";
				}
			} else if (token.isKeyword("IDENTITY")) {
				reader.next();
				// With a parenthesised option list, GENERATED ALWAYS AS IDENTITY (START WITH 1) is
				// stored as "GENERATED ALWAYS AS IDENTITY( START WITH 1)".
				if (!StringUtil.isBlank(columnDef.generation)) {
					columnDef.generation = columnDef.generation + " IDENTITY";
					if (reader.peek().isKeyword("(")) {
						String balancedTokens = readBalancedTokens(reader);
						columnDef.generation = columnDef.generation + balancedTokens;
					}
				}
			} else
				break;
		}
		return columnDef;
	}

	@Override
	public String formatColumnDefinition(ColumnDefinition column) throws Exception {
		StringBuilder builder = new StringBuilder();
		builder.append(" ").append(quoteName(column.name));
		builder.append(" ").append(ColumnParser.formatDataType(column.typeName, column.size, column.scale));
		if (!StringUtil.isBlank(column.defaultValue)) {
			builder.append(" DEFAULT ").append(column.defaultValue);
		}
		if (!StringUtil.isBlank(column.generation)) {
			// The output order is name, type, DEFAULT, generation, then NOT NULL; only
			// AUTOINCREMENT is rewritten, and other generation text is written as stored.
			if (StringUtil.equalsIgnoreCase(column.generation, "AUTOINCREMENT")) {
				builder.append(" GENERATED ALWAYS AS IDENTITY");
			} else {
				builder.append(" ").append(column.generation);
			}
		}
		if (!column.nullable) {
			builder.append(" NOT NULL");
		}
		return builder.toString();
	}

	@Override
	public String formatPrimaryKey(ItemList<ColumnDefinition> columns) throws Exception {
		StringBuilder builder = new StringBuilder();
		for (ColumnDefinition column : columns) {
			if (column.primaryKey) {
				if (builder.length() > 0)
					builder.append(", ");
				builder.append(quoteName(column.name));
			}
		}
		if (builder.length() > 0) {
			builder.insert(0, "PRIMARY KEY(");
			builder.append(")");
			return builder.toString();
		} else
			return super.formatPrimaryKey(columns);
	}

	@Override
	public String formatTableName(TableReference qualifiedName) throws Exception {
		StringBuffer buffer = new StringBuffer();
		// Only schema and name are written, never the catalog; the dot appears only when both are
		// present, and a blank name is left out.
		if (qualifiedName.getSchema() != null)
			buffer.append(quoteName(qualifiedName.getSchema()));
		if (!StringUtil.isBlank(qualifiedName.getName())) {
			if (buffer.length() > 0)
				buffer.append(".");
			buffer.append(quoteName(qualifiedName.getName()));
		}
		return buffer.toString();
	}

	@Override
	public String formatExpression(Expression expression) throws Exception {
		if (expression instanceof FunctionColumn) {
			FunctionColumn functionColumn = (FunctionColumn) expression;
			// NEGATE is formatted with a formatter using this dialect's quoter, and SYSDATE is
			// written without parentheses.
			if (StringUtil.equalsIgnoreCase(functionColumn.getName(), "NEGATE")) {
				ExpressionFormatter formatter = ExpressionFormatter.create(this);
				formatter.setQuoter(quoter);
				return ColumnParser.formatFunction(functionColumn, formatter);
			} else if (StringUtil.equalsIgnoreCase(functionColumn.getName(), "SYSDATE")) {
				return "SYSDATE";
			}
		}
		return super.formatExpression(expression);
	}

	@Override
	public Expression parseExpression(TokenReader reader) throws Exception {
		Expression result;
		Token token = reader.peek();
		// Both SYSDATE and SYSDATE() parse to a zero-argument function named as written, which
		// formatExpression renders as SYSDATE; a quoted SYSDATE is left to the base parser.
		if (!token.quoted && StringUtil.equalsIgnoreCase(token.text, "SYSDATE")) {
			reader.next();
			if (reader.peek().type == TokenType.Open) {
				reader.expect(Token.LEFT_PAREN.text);
				reader.expect(Token.RIGHT_PAREN.text);
			}
			result = new FunctionColumn(token.text, new ItemList<Expression>());
		} else {
			result = super.parseExpression(reader);
		}
		return result;
	}

	@Override
	public String formatParameterList(Statement statement) {
		// A CallStatement with no parameters still gets empty parentheses.
		if (statement instanceof CallStatement && statement.getParameters().size() == 0)
			return "()";
		else
			return super.formatParameterList(statement);
	}

	@Override
	public TableReference parseTableReference(TableReference name, ScopeContext scopeContext, TokenReader reader)
			throws Exception {
		// Every table reference is passed through PivotQueryParser.
		return new PivotQueryParser().parsePivot(name, scopeContext, reader, this);
	}

	private String quoteName(String value) {
		return quoter.quote(value);
	}

	@Override
	public String formatAlias(PivotSpec pivot) throws Exception {
		// A blank pivot name gives an empty alias; otherwise the quoted name follows a space.
		return StringUtil.isBlank(pivot.getName()) ? "" : " " + quoteName(pivot.getName());
	}
}
