package PeldaDor;

public class PivotQueryParser
{
    /**
     * Reads the aggregate list between the opening paren and FOR, and leaves the reader just past
     * FOR. The list from SqlParser must not be empty, since its last entry is checked.
     */
    private static ItemList<ColumnReferenceItem> parseValueColumns(final ScopeContext scope, final TokenReader reader) throws Exception {
        final int start = reader.getPosition();
        ItemList<ColumnReferenceItem> valueColumns = SqlParser.parseSelectList(reader, scope);
        final ColumnReferenceItem lastName = valueColumns.get(valueColumns.size() - 1);
        if (StringUtil.equalsIgnoreCase(lastName.getName(), "FOR")) {
            // the FOR keyword was read as a name: re-parse the text before it
            final int end = reader.getPosition();
            String listText = reader.getText().substring(start, end).trim();
            // Drops the trailing keyword, e.g. "SUM(x) FOR" becomes "SUM(x) ", which is then
            // parsed on its own reader.
            listText = listText.substring(0, listText.length() - "FOR".length());
            valueColumns = SqlParser.parseSelectList(new TokenReader(listText), scope);
        }
        else {
            // FOR was not read as a name, so it is expected and consumed here.
            reader.expect("FOR");
        }
        return valueColumns;
    }
    
    /**
     * Reads the FOR column list, with or without parentheses, and stops before ")" or IN without
     * consuming it. A run of names with no commas still gives one item per name.
     */
    private static ItemList<ColumnReferenceItem> parseForColumns(final TokenReader reader, final ConnectionContext ctx) throws Exception {
        final ItemList<ColumnReferenceItem> forItems = new ItemList<ColumnReferenceItem>();
        boolean bracketed = false;
        if (reader.peek().matches(Token.LEFT_PAREN.text)) {
            reader.next();
            bracketed = true;
        }
        while (!reader.atEnd()) {
            final Token idToken = reader.next();
            forItems.add(new ColumnExpression(ctx.resolveName(idToken)));
            final Token next = reader.peek();
            if (next.matches(",")) {
                reader.next();
            }
            else {
                if (next.matches(Token.RIGHT_PAREN.text)) {
                    break;
                }
                if (next.matches("IN")) {
                    break;
                }
                continue;
            }
        }
        // Only a list that opened with "(" expects its own closing paren here.
        if (bracketed) {
            reader.expect(Token.RIGHT_PAREN.text);
        }
        return forItems;
    }
    
    /**
     * Used when FOR names several columns, so each IN entry is a tuple, e.g. IN ((a, 1) AS p, (b,
     * 2)). Each entry adds one value array and one alias, so inValues and inAliases stay the same
     * length.
     */
    private ItemList<Expression[]> parseInClauseMulti(final ScopeContext scope, final TokenReader reader, final ItemList<String> inAliases, final ConnectionContext ctx) throws Exception {
        reader.expect("IN");
        reader.expect(Token.LEFT_PAREN.text);
        final ItemList<Expression[]> inValues = new ItemList<Expression[]>();
        while (!reader.atEnd()) {
            boolean bracketed = false;
            if (reader.peek().matches(Token.LEFT_PAREN.text)) {
                reader.next();
                bracketed = true;
            }
            final ItemList<Expression> values = new ItemList<Expression>();
            // Holds only the first token of each value, which builds the default alias.
            final ItemList<Token> tokens = new ItemList<Token>();
            while (!reader.atEnd()) {
                final Token token = reader.peek();
                tokens.add(token);
                final Expression expr = SqlParser.parseExpression(reader, scope);
                if (expr == null) {
                    throw ErrorFactory.create(new ErrorInfo(ErrorCategory.STMT, "Invalid expression."));
                }
                values.add(expr);
                if (!reader.peek().matches(",")) {
                    break;
                }
                reader.next();
            }
            if (bracketed) {
                reader.expect(Token.RIGHT_PAREN.text);
            }
            inValues.add(values.toArray(new Expression[values.size()]));
            String aliasName = "";
            final Token token = reader.peek();
            if (!token.matches(",") && !token.matches(Token.RIGHT_PAREN.text)) {
                if (token.matches("AS")) {
                    reader.next();
                }
                aliasName = ctx.resolveName(reader.next());
            }
            else {
                // With no alias, the first tokens are joined with "_", e.g. values x and 1 give
                // "x_1".
                aliasName = this.joinTokens(tokens);
            }
            inAliases.add(aliasName);
            if (!reader.peek().matches(",")) {
                break;
            }
            reader.next();
        }
        reader.expect(Token.RIGHT_PAREN.text);
        return inValues;
    }
    
    /**
     * Used for a single FOR column. Every value goes into one array, so the result always holds
     * exactly one entry, while inAliases gets one alias per value.
     */
    private ItemList<Expression[]> parseInClauseSingle(final ScopeContext scope, final TokenReader reader, final ItemList<String> inAliases, final ConnectionContext ctx) throws Exception {
        reader.expect("IN");
        reader.expect(Token.LEFT_PAREN.text);
        final ItemList<Expression[]> inValues = new ItemList<Expression[]>();
        final ItemList<Expression> values = new ItemList<Expression>();
        while (!reader.atEnd()) {
            final Token token = reader.peek();
            final Expression expr = SqlParser.parseExpression(reader, scope);
            if (expr == null) {
                throw ErrorFactory.create(new ErrorInfo(ErrorCategory.STMT, "Invalid expression."));
            }
            values.add(expr);
            String aliasName = "";
            final Token next = reader.peek();
            if (!next.matches(",") && !next.matches(Token.RIGHT_PAREN.text)) {
                if (next.matches("AS")) {
                    reader.next();
                }
                aliasName = ctx.resolveName(reader.next());
            }
            else {
                // With no alias, a column's name as the dialect reads it becomes its name, else
                // the text of the value's first token.
                aliasName = expr instanceof ColumnExpression ? ((ColumnExpression) expr).getName() : token.text;
            }
            inAliases.add(aliasName);
            if (!reader.peek().matches(",")) {
                break;
            }
            reader.next();
        }
        inValues.add(values.toArray(new Expression[values.size()]));
        reader.expect(Token.RIGHT_PAREN.text);
        return inValues;
    }
    
    /**
     * Parses PIVOT|UNPIVOT ( aggregates FOR columns IN (...) ) [alias] after the source. Returns a
     * copy of the source that carries the pivot clause.
     */
    public TableReference parsePivot(final TableReference source, final ScopeContext scope, final TokenReader reader, final ConnectionContext ctx) throws Exception {
        // Any keyword other than PIVOT is taken as UNPIVOT.
        final PivotType pivotType = reader.next().matches("PIVOT") ? PivotType.PIVOT : PivotType.UNPIVOT;
        reader.expect(Token.LEFT_PAREN.text);
        final ItemList<ColumnReferenceItem> valueColumns = parseValueColumns(scope, reader);
        final ItemList<ColumnReferenceItem> forItems = parseForColumns(reader, ctx);
        ItemList<Expression[]> inValues = null;
        final ItemList<String> inAliases = new ItemList<String>();
        // Two or more FOR columns switch the IN list to tuple form.
        if (forItems.size() > 1) {
            inValues = this.parseInClauseMulti(scope, reader, inAliases, ctx);
        }
        else {
            inValues = this.parseInClauseSingle(scope, reader, inAliases, ctx);
        }
        reader.expect(Token.RIGHT_PAREN.text);
        final String name = this.getSourceName(source);
        final String aliasName = this.parseAlias(reader, ctx);
        final PivotClause clause = new PivotClause(pivotType, valueColumns, forItems, inValues, inAliases, name, aliasName);
        // The copy keeps catalog, schema, name, subquery, nested join and options, and has no join and
        // no cross apply.
        // Its alias is replaced by the pivot alias, which is null when none follows.
        return TableReference.builder(source.getCatalog(), source.getSchema(), source.getName()).withJoin(null).withAlias(aliasName).withSubquery(source.getSubquery()).withNestedJoin(source.getNestedJoin()).withOptions(source.getOptions()).withCrossApply(null).withPivot(clause).build();
    }
    
    /**
     * A nested query has no table name, so an empty name is passed on.
     */
    protected String getSourceName(final TableReference source) {
        if (StringUtil.matchesIgnoreCase(source.getName(), "NESTED_QUERY", true)) {
            return "";
        }
        return source.getName();
    }
    
    /**
     * A name that is no keyword is consumed as the alias, as the main parser takes one (a clause
     * such as WHERE or ORDER BY may follow). Otherwise the reader is left as it is and null is
     * returned.
     */
    protected String parseAlias(final TokenReader reader, final ConnectionContext ctx) throws Exception {
        final Token current = reader.peek();
        String aliasName = null;
        if (current.type == TokenType.Identifier && (current.quoted || !SqlParser.RESERVED.contains(current.text.toUpperCase()))) {
            reader.next();
            aliasName = ctx.resolveName(current);
        }
        return aliasName;
    }
    
    /**
     * Joins token texts with "_"; an empty list gives "".
     */
    protected String joinTokens(final ItemList<Token> list) {
        final StringBuilder builder = new StringBuilder();
        int i = 0;
        for (final Token token : list) {
            if (i != 0) {
                builder.append("_");
            }
            builder.append(this.tokenText(token));
            i = 1;
        }
        return builder.toString();
    }
    
    protected String tokenText(final Token token) {
        return token.text;
    }
    
    static class PivotClause extends PivotSpec
    {
        private final ItemList<ColumnReferenceItem> valueColumns;
        private final ItemList<ColumnReferenceItem> forItems;
        private final ItemList<Expression[]> inValues;
        private final ItemList<String> inAliases;
        private final String pivotAlias;
        
        public PivotClause(final PivotType pivotType, final ItemList<ColumnReferenceItem> valueColumns, final ItemList<ColumnReferenceItem> forItems, final ItemList<Expression[]> inValues, final ItemList<String> inAliases, final String name, final String pivotAlias) {
            // The base class gets the first entry of each list, so the value, for and in lists must
            // each hold at least one entry.
            super(pivotType, valueColumns.get(0), forItems.get(0), inValues.get(0), name);
            this.valueColumns = valueColumns;
            this.forItems = forItems;
            this.inValues = this.wrapStringLiterals(inValues);
            this.inAliases = inAliases;
            this.pivotAlias = pivotAlias;
        }

        /** The names of the IN values' columns, in order. */
        public ItemList<String> getInAliases() {
            return this.inAliases;
        }
        
        // column references in the IN list are treated as string literals
        private ItemList<Expression[]> wrapStringLiterals(final ItemList<Expression[]> inValues) {
            // Arrays are changed in place and the same list is returned; null arrays are skipped.
            for (int i = 0; i < inValues.size(); ++i) {
                final Expression[] exprs = inValues.get(i);
                if (exprs != null) {
                    for (int j = 0; j < exprs.length; ++j) {
                        if (exprs[j] instanceof ColumnExpression) {
                            exprs[j] = new BoundValue(new SqlValue(DataType.STRING, ((ColumnExpression)exprs[j]).getName()));
                        }
                    }
                }
            }
            return inValues;
        }
    }
}
