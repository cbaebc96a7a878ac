/*
 * SQL Server dialect that overrides how ALTER TABLE column actions, column definitions, primary
 * keys and some expressions are parsed or written, using a bracket identifier quoter.
 * parseAlterAction reads one ADD, ALTER COLUMN or DROP COLUMN clause into a single-column action,
 * and alterTableSql turns such an action back into text; anything else goes to the base context.
 * formatColumnDefinition, alterTableSql and formatPrimaryKey all name columns through
 * quoteIdentifier, which escapes closing brackets before quoting. formatExpression returns null
 * when it has no special form.
 */
package PeldaDor;

public class SqlServerDialect extends ConnectionContext {

    /**
     * Shared by quoteIdentifier and the NEGATE formatter, so both quote names the same way.
     */
    private static final IdentifierQuoter identifierQuoter = IdentifierQuoter.BRACKETS;

    /**
     * Returns text unchanged when isEmpty holds for it or when either escape is an empty string. A
     * null escape on either side switches both escapes to brackets. Only the first character of
     * each escape is read, and only the closing one is doubled: with "]", a]b becomes a]]b.
     */
    @Override
    public String escapeString(String text, String leftEscape, 
        String rightEscape) {
        if (StringUtil.isEmpty(text)) {
            return text;
        }
        // Because && binds tighter than ||, each side is tested on its own: a non-null empty
        // escape on either side is enough.
        if (leftEscape != null && 0 == leftEscape.length() ||
            rightEscape != null && 0 == rightEscape.length()) {
            return text;
        }
        if (null == leftEscape || null == rightEscape) {
            leftEscape = "[";
            rightEscape = "]";
        }
        char leftEsc = leftEscape.charAt(0);
        char rightEsc = rightEscape.charAt(0);
        // Each closing escape character is doubled.
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c == rightEsc) {
                buf.append(c);
            }
            buf.append(c);
        }
        return buf.toString();
    }
    
    /**
     * Returns only a fragment that starts with a space, such as " ADD " followed by the formatted
     * column. Each of the three column kinds needs exactly one definition or it throws
     * FunctionException. Other kinds, and actions that are not TableAlterAction, go to the base
     * class.
     */
    @Override
    public String alterTableSql(AlterAction action) throws Exception {    
        if (action instanceof TableAlterAction) {
            TableAlterAction taa = (TableAlterAction)action;
            ItemList<ColumnDefinition> defs = taa.getColumns();
            if (taa.getKind() == ActionKind.ADD_COLUMN) {
                if (defs.size() != 1) {
                    throw new FunctionException("SqlServerDialect", "Add column action must have one column definition.");
                }
                StringBuffer sql = new StringBuffer();
                sql.append(" ADD ");
                sql.append(formatColumnDefinition(defs.get(0)));
                return sql.toString();
            }
            else if (taa.getKind() == ActionKind.ALTER_COLUMN) {
                if (defs.size() != 1) {
                    throw new FunctionException("SqlServerDialect", "Alter column action must have one column definition.");
                }
                StringBuffer sql = new StringBuffer();
                // Only the name and data type are written; nullability, defaults and the other
                // attributes of the definition are left out.
                sql.append(" ALTER COLUMN");
                ColumnDefinition cdf  = defs.get(0);
                sql.append(" ").append(quoteIdentifier(cdf.name));
                sql.append(" ").append(ColumnParser.formatDataType(cdf.typeName, cdf.size, cdf.scale));
                return sql.toString();
            }
            else if (taa.getKind() == ActionKind.DROP_COLUMN) {
                if (defs.size() != 1) {
                    throw new FunctionException("SqlServerDialect", "Drop column action must have one column definition.");
                }
                StringBuffer sql = new StringBuffer();
                // Only the quoted name is written after DROP COLUMN.
                sql.append(" DROP COLUMN");
                ColumnDefinition cdf  = defs.get(0);
                sql.append(" ").append(quoteIdentifier(cdf.name));
                return sql.toString();
            }
        }
        return super.alterTableSql(action);
    }
    
    /**
     * Each branch handles one column. ALTER and DROP read the column name from the token that
     * follows COLUMN. Constraints are left to AlterTableStatement.
     */
    @Override
    public AlterAction parseAlterAction(TokenReader reader) throws Exception {
        // peek does not consume the token, so it is still in the reader if parsing falls through
        // to the base parser at the end.
        Token token = reader.peek();
        if (followedBy(reader, "CONSTRAINT", "PRIMARY", "UNIQUE", "CHECK", "FOREIGN")) {
            return null;
        }
        if (token.matches("ADD")) {
            reader.next();
            ItemList<ColumnDefinition> defs = new ItemList<ColumnDefinition>();
            defs.add(parseColumnDefinition(reader));
            // ADD expects no COLUMN keyword: the column spec starts right after ADD and is read
            // through parseColumnDefinition.
            return new AddColumnAction(defs, false, false);
        }
        else if (token.matches("ALTER")) {
            ItemList<ColumnDefinition> defs = new ItemList<ColumnDefinition>();
            reader.next(); // ALTER
            // ALTER must be followed by COLUMN, and then the name token.
            reader.expect("COLUMN");
            Token next = reader.next();
            ColumnDefinition cdf = new ColumnDefinition();
            cdf.name = ColumnParser.parseIdentifier(next, this);
            // Only the type name and its arguments are read for ALTER; any other column attributes
            // are not parsed here.
            ColumnDefinitionParts parts = ColumnParser.parseTypeParts(reader, null);
            cdf.typeName = parts.getTypeName();
            // The first type argument is the size, the second the scale.
            if (parts.getArguments().length >= 1) {
                cdf.size = parts.getArguments()[0];
            }
            if (parts.getArguments().length >= 2) {
                cdf.scale = parts.getArguments()[1];
            }
            defs.add(cdf);
            return new AlterColumnAction(defs);
        }
        else if (token.matches("DROP")) {
            ItemList<ColumnDefinition> defs = new ItemList<ColumnDefinition>();
            reader.next(); // DROP
            reader.expect("COLUMN");
            Token next = reader.next();
            ColumnDefinition cdf = new ColumnDefinition();
            cdf.name = ColumnParser.parseIdentifier(next, this);
            defs.add(cdf);
            return new DropColumnAction(defs, false);
        }
        return super.parseAlterAction(reader);
    }

    /**
     * Clauses are appended in a fixed order: name, type, COLLATE, NOT NULL, UNIQUE, IDENTITY,
     * DEFAULT. For a non-nullable column with default 0, the text ends in " NOT NULL DEFAULT 0".
     */
    @Override
    public String formatColumnDefinition(ColumnDefinition cdf) throws Exception {
        StringBuilder out = new StringBuilder();
        out.append(quoteIdentifier(cdf.name));
        out.append(" ").append(ColumnParser.formatDataType(cdf.typeName, cdf.size, cdf.scale));
        if (!StringUtil.isEmpty(cdf.collation)) {
            // The trailing space here, plus the leading space of the next clause, leaves a double
            // space after the collation.
            out.append(" COLLATE ").append(cdf.collation).append(" ");
        }
        if (!cdf.nullable) {
            out.append(" NOT NULL");
        }
        if (cdf.unique) {
            out.append(" UNIQUE");
        }
        // Any non-empty generation text only adds the IDENTITY keyword; the text itself is not
        // written.
        if (!StringUtil.isEmpty(cdf.generation)) {
            out.append(" IDENTITY");
        }
        if (!StringUtil.isEmpty(cdf.defaultValue)) {
            out.append(" DEFAULT ").append(cdf.defaultValue);
        }
        return out.toString();
    }

    @Override
    public ColumnDefinition parseColumnDefinition(TokenReader reader) throws Exception {
        return ColumnParser.parseColumnSpec(reader, null, this);
    }
    
    /**
     * Collects the columns flagged primaryKey in list order into PRIMARY KEY(a, b), with each name
     * quoted through quoteIdentifier. When no column is flagged, the base class decides.
     */
    @Override
    public String formatPrimaryKey(ItemList<ColumnDefinition> defs) throws Exception {
        StringBuilder out = new StringBuilder();
        for (ColumnDefinition def : defs) {
            if (def.primaryKey) {
                if (out.length() > 0) {
                    out.append(", ");
                }
                out.append(quoteIdentifier(def.name));
            }
        }
        if (out.length() > 0) {
            out.insert(0, "PRIMARY KEY(");
            out.append(")");
            return out.toString();
        }
        return super.formatPrimaryKey(defs);
    }
         
    @Override
    public boolean limitsWithTop() {
        return true;
    }

    /**
     * Only three expression forms are handled. Any other expression, or a handled form whose inner
     * checks fail, falls through to return null.
     */
    @Override
    public String formatExpression(Expression expr) throws Exception {
        // Names starting with "@@" are returned as written.
        if (expr instanceof LiteralExpression) {
            LiteralExpression literal = (LiteralExpression)expr;
            if (literal.getExpression() instanceof BoundValue) {
                BoundValue bind = (BoundValue)literal.getExpression();
                if (bind.isIdentifier() && bind.getText().startsWith("@@")) {
                    return bind.getText();
                }
            }
        }
        else if (expr instanceof BoundValue && !((BoundValue)expr).isParameter() && ((BoundValue)expr).getValue() != null) {
            // SQL Server has no typed literals: a date, time or timestamp is cast from its text.
            String type = ExpressionFormatter.dateTimeType(((BoundValue)expr).getValue().getObject());
            if (type != null) {
                // TIMESTAMP becomes DATETIME2, and any other type name returned by dateTimeType is
                // used unchanged.
                return "CAST(" + TokenReader.formatValue(((BoundValue)expr).getValue(), null) + " AS " + ("TIMESTAMP".equals(type) ? "DATETIME2" : type) + ")";
            }
        }
        else if (expr instanceof FunctionColumn) {
            FunctionColumn fc = (FunctionColumn)expr;
            // The name is compared case-insensitively. NEGATE is formatted by a formatter bound to
            // this dialect but given the bracket quoter.
            if (StringUtil.equalsIgnoreCase(fc.getName(), "NEGATE")) {
                ExpressionFormatter ef = ExpressionFormatter.create(this);
                ef.setQuoter(identifierQuoter);
                return ColumnParser.formatFunction(fc, ef);
            }
        }
        return null;
    }

    /**
     * The closing bracket is escaped first, so a]b reaches the quoter as a]]b.
     */
    private String quoteIdentifier(String name) {
        return identifierQuoter.quote(escapeString(name, "[", "]"));
    }
}
