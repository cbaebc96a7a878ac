/*
 * Parses and holds one ALTER TABLE statement: an IF EXISTS flag, the target table's qualified name
 * and a single TableAlterAction. The parsing constructor reads TABLE, the optional IF EXISTS and
 * the table name, then lets the connection's dialect parse the action and falls back to
 * parseAction when there is no context or the dialect returns null. parseAction picks the action
 * from its first keyword (ADD, DROP, ALTER or RENAME) and builds the matching action object. clone
 * and copyFrom copy the flag and reuse the same action reference rather than a copy of it.
 */
package PeldaDor;

public class AlterTableStatement extends Statement {

	private boolean ifExists = false;
	private TableAlterAction action;

	public AlterTableStatement(ConnectionContext context) {
		super(context);
	}

	/**
	 * Builds a statement directly, without parsing; no context reaches Statement and no table name
	 * is set here.
	 */
	public AlterTableStatement(boolean ifExists, TableAlterAction action) {
		super(null);
		this.ifExists = ifExists;
		this.action = action;
	}

	public AlterTableStatement(TokenReader reader, ConnectionContext context) throws Exception {
		super(context);
		// The reader must be positioned at TABLE when this constructor runs.
		reader.expect("TABLE");
		ifExists = SqlParser.parseIfExists(reader);
		TableReference qualifiedName = SqlParser.parseQualifiedName(reader, this.context);
		tableName = qualifiedName.getName();
		// The reference is rebuilt from only the catalog, schema and name of the parsed one.
		this.qualifiedName = TableReference.builder(qualifiedName.getCatalog(), qualifiedName.getSchema(), tableName)
				.build();
		// The dialect gets the first try at the action; a null result from it, or a missing
		// context, sends parsing to parseAction below.
		if (context != null) {
			action = (TableAlterAction) context.parseAlterAction(reader);
		}
		if (null == action) {
			action = parseAction(reader);
		}
	}

	@Override
	public void accept(Visitor visitor) throws Exception {
	}

	public boolean isIfExists() {
		return ifExists;
	}

	public TableAlterAction getAction() {
		return action;
	}

	public void setAction(TableAlterAction action) {
		this.action = action;
	}

	@Override
	public Object clone() {
		// Clones through the no-parse constructor and then copyFrom, so no tokens are read.
		AlterTableStatement object = new AlterTableStatement(null);
		object.copyFrom(this);
		return object;
	}

	@Override
	protected void copyFrom(Statement statement) {
		super.copyFrom(statement);
		AlterTableStatement other = (AlterTableStatement) statement;
		ifExists = other.ifExists;
		// The action is shared with the source statement, so changes made through one statement's
		// action are seen by the other.
		action = other.action;
	}

	/**
	 * Expects the reader at the action keyword and returns exactly one action, or throws for a
	 * keyword it does not know.
	 */
	private TableAlterAction parseAction(TokenReader reader) throws Exception {
		boolean columnKeyword = false;
		boolean ifNotExists = false;
		int ifStart = 0;
		ItemList<ColumnDefinition> columnDefs = new ItemList<ColumnDefinition>();
		Token token = reader.peek();
		if (token.isKeyword("ADD")) {
			reader.next();
			token = reader.peek();
			if (token.isKeyword("COLUMN")) {
				reader.next();
				token = reader.peek();
				// Records that COLUMN was written, so AddColumnAction can keep the ADD COLUMN form
				// apart from a bare ADD.
				columnKeyword = true;
			} else if (token.isKeyword("FOREIGN")) {
				reader.next();
				reader.expect("KEY");
				reader.expect(Token.LEFT_PAREN.text);
				ItemList<ColumnReferenceItem> sourceNames = SqlParser.parseColumnReferences(reader, this);
				reader.expect(Token.RIGHT_PAREN.text);
				reader.expect("REFERENCES");
				TableReference qualifiedName = SqlParser.parseQualifiedName(reader, this.context);
				reader.expect(Token.LEFT_PAREN.text);
				ItemList<ColumnReferenceItem> targetNames = SqlParser.parseColumnReferences(reader, this);
				reader.expect(Token.RIGHT_PAREN.text);
				return new ForeignKeyAction(sourceNames, qualifiedName, targetNames);
			} else if (token.isKeyword("CONSTRAINT")) {
				reader.next();
				TableReference qualifiedName = SqlParser.parseQualifiedName(reader, this.context);
				ConstraintBody constraintBody = SqlParser.parseConstraintBody(reader, this);
				return new TableConstraintAction(qualifiedName, constraintBody);
			} else if (token.isKeyword("PRIMARY") || token.isKeyword("UNIQUE") || token.isKeyword("CHECK")) {
				ConstraintBody constraintBody = SqlParser.parseConstraintBody(reader, this);
				return new TableConstraintAction(constraintBody);
			}
			if (token.equals(Token.LEFT_PAREN)) {
				// Multiple column defs
				SqlParser.parseColumnDefinitions(reader, columnDefs, this.context);
			} else {
				// IF NOT EXISTS is only accepted in the single-column form, not before a
				// parenthesised list.
				if (token.isKeyword("IF")) {
					reader.next();
					reader.expect("NOT");
					reader.expect("EXISTS");
					ifNotExists = true;
				}
				ColumnDefinition columnDef = null;
				// The dialect's column parser is tried first, and SqlParser is used when it
				// returns null.
				if (this.context != null) {
					columnDef = this.context.parseColumnDefinition(reader);
				}
				if (null == columnDef)
					columnDef = SqlParser.parseColumnDefinition(reader, this.context);
				columnDefs.add(columnDef);
			}
			return new AddColumnAction(columnDefs, columnKeyword, ifNotExists);
		} else if (token.isKeyword("DROP")) {
			reader.next();
			// Unlike the ADD branch, this consumes the token after DROP before testing it, so the
			// branches below start just past COLUMN or CONSTRAINT.
			token = reader.next();
			if (token.isKeyword("COLUMN")) {
				boolean ifExists = SqlParser.parseIfExists(reader);
				ItemList<ColumnReferenceItem> columnRefs = null;
				// The column list may be written with or without parentheses; both forms give the
				// same references.
				if (reader.peek().equals(Token.LEFT_PAREN)) {
					reader.next();
					columnRefs = SqlParser.parseColumnReferences(reader, this);
					reader.expect(Token.RIGHT_PAREN.text);
				} else {
					columnRefs = SqlParser.parseColumnReferences(reader, this);
				}
				// Each dropped column becomes a ColumnDefinition with only its name set, e.g. DROP
				// COLUMN (a, b) yields two definitions named a and b.
				for (ColumnReferenceItem columnRef : columnRefs) {
					ColumnDefinition columnDef = new ColumnDefinition();
					columnDef.name = columnRef.getName();
					columnDefs.add(columnDef);
				}
				return new DropColumnAction(columnDefs, ifExists);
			} else if (token.isKeyword("CONSTRAINT")) {
				TableReference qualifiedName = SqlParser.parseQualifiedName(reader, this.context);
				return new DropConstraintAction(qualifiedName);
			} else {
				throw reader.createError(MessageFormatter.format("Unrecognized keyword: {0}", new Object[] { token.text }));
			}
		} else if (token.isKeyword("ALTER")) {
			reader.next();
			reader.expect("COLUMN");
			// ALTER COLUMN always uses SqlParser's column parser, without giving the dialect a
			// first try as the ADD branch does.
			ColumnDefinition columnDef = SqlParser.parseColumnDefinition(reader, this.context);
			columnDefs.add(columnDef);
			return new AlterColumnAction(columnDefs);
		} else if (token.isKeyword("RENAME")) {
			reader.next();
			token = reader.peek();
			if (token.isKeyword("COLUMN")) {
				// The peeked COLUMN is consumed here; the old and new names are then single tokens
				// whose text is used as written.
				reader.expect("COLUMN");
				Token oldName = reader.next();
				reader.expect("TO");
				Token newName = reader.next();
				return new RenameColumnAction(new ColumnExpression(oldName.text), new ColumnExpression(newName.text));
			} else {
				// Any other RENAME form must be RENAME TO followed by the new table name.
				reader.expect("TO");
				TableReference qualifiedName = SqlParser.parseQualifiedName(reader, this.context);
				return new RenameTableAction(
						TableReference.builder(qualifiedName.getCatalog(), qualifiedName.getSchema(), qualifiedName.getName())
								.build());
			}
		} else {
			// Any leading keyword other than ADD, DROP, ALTER or RENAME ends parsing with an
			// error.
			throw reader.createError(MessageFormatter.format("Unrecognized keyword: {0}", new Object[] { token.text }));
		}
	}
}
