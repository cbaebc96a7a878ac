package PeldaDor;

/**
 * The SQL dialect a statement is parsed and written in. This class is the generic dialect; a
 * database's dialect overrides the hooks: how names are read and quoted, how ALTER TABLE actions
 * and column definitions are parsed and written, and expressions with a form of their own. A hook
 * that gives null leaves the generic behaviour.
 */
public class ConnectionContext
{
  public ConnectionContext()
  {
  }

  /**
   * The quoter that every name is written with; null writes a name as it is unless it needs
   * quotes.
   */
  public IdentifierQuoter getQuoter()
  {
    return null;
  }

  /**
   * Doubles each closing quote character in the text (" by default).
   */
  public String escapeString(String s, String startIdentifier, String endIdentifier) throws Exception
  {
    if (StringUtil.isEmpty(s) || (endIdentifier != null && endIdentifier.length() == 0))
      return s;
    String end = endIdentifier == null ? "\"" : endIdentifier.substring(0, 1);
    return s.replace(end, end + end);
  }

  /**
   * The name a name token stands for.
   */
  public String resolveName(Token token) throws Exception
  {
    return token.text;
  }

  /**
   * The text of a name token as written in a statement of this dialect.
   */
  public String formatIdentifier(Token name) throws Exception
  {
    return name.quoted ? formatName(name.text) : name.text;
  }

  public String formatColumnIdentifier(Token name) throws Exception
  {
    return formatIdentifier(name);
  }

  /**
   * The text of a name as written in a statement of this dialect.
   */
  public String formatName(String name) throws Exception
  {
    IdentifierQuoter quoter = getQuoter();
    if (quoter != null)
      return quoter.quote(escapeString(name, null, null));
    if (name.matches("[A-Za-z_][A-Za-z0-9_$#@]*") || name.equals("*"))
      return name;
    return IdentifierQuoter.DEFAULT.quote(name.replace("\"", "\"\""));
  }

  /**
   * The ALTER TABLE action's clause, starting with a space, as " ADD c INT".
   */
  public String alterTableSql(AlterAction action) throws Exception
  {
    TableAlterAction a = (TableAlterAction) action;
    ItemList<ColumnDefinition> columns = a.getColumns();
    StringBuilder sb = new StringBuilder();
    switch (a.getKind()) {
      case ADD_COLUMN:
        sb.append(" ADD ");
        for (int i = 0; i < columns.size(); i++)
          sb.append(i > 0 ? ", " : "").append(formatColumnDefinition(columns.get(i)));
        break;
      case ALTER_COLUMN:
        sb.append(" ALTER COLUMN ").append(formatColumnDefinition(columns.get(0)));
        break;
      case DROP_COLUMN:
        sb.append(" DROP COLUMN ");
        for (int i = 0; i < columns.size(); i++)
          sb.append(i > 0 ? ", " : "").append(formatName(columns.get(i).name));
        break;
      case RENAME_TABLE:
        sb.append(" RENAME TO ").append(formatTableName(((RenameTableAction) a).getTable()));
        break;
      case RENAME_COLUMN:
        sb.append(" RENAME COLUMN ").append(formatName(((RenameColumnAction) a).getOldColumn().getName()))
            .append(" TO ").append(formatName(((RenameColumnAction) a).getNewColumn().getName()));
        break;
      case ADD_CONSTRAINT:
        TableConstraintAction c = (TableConstraintAction) a;
        sb.append(" ADD ");
        if (c.getName() != null)
          sb.append("CONSTRAINT ").append(formatTableName(c.getName())).append(' ');
        sb.append(c.getBody().getText());
        break;
      case DROP_CONSTRAINT:
        sb.append(" DROP CONSTRAINT ").append(formatTableName(((DropConstraintAction) a).getName()));
        break;
      default:
        ForeignKeyAction f = (ForeignKeyAction) a;
        sb.append(" ADD FOREIGN KEY (").append(ExpressionFormatter.create(this).formatColumns(f.getSourceColumns()))
            .append(") REFERENCES ").append(formatTableName(f.getTable())).append(" (")
            .append(ExpressionFormatter.create(this).formatColumns(f.getTargetColumns())).append(')');
    }
    return sb.toString();
  }

  /**
   * The dialect's own parse of an ALTER TABLE action, or null.
   */
  public AlterAction parseAlterAction(TokenReader reader) throws Exception
  {
    return null;
  }

  /**
   * True when the word after the action's keyword is one of the words, as CONSTRAINT in DROP
   * CONSTRAINT; nothing is taken.
   */
  protected static boolean followedBy(TokenReader reader, String... words) throws Exception
  {
    int start = reader.getPosition();
    reader.next();
    Token next = reader.peek();
    reader.setPosition(start);
    for (String word : words)
      if (next.isKeyword(word))
        return true;
    return false;
  }

  /**
   * "name TYPE(size, scale) [NOT NULL] [DEFAULT value]".
   */
  public String formatColumnDefinition(ColumnDefinition column) throws Exception
  {
    StringBuilder sb = new StringBuilder(formatName(column.name));
    if (column.typeName != null)
      sb.append(' ').append(ColumnParser.formatDataType(column.typeName, column.size, column.scale));
    if (!column.nullable)
      sb.append(" NOT NULL");
    if (!StringUtil.isEmpty(column.defaultValue))
      sb.append(" DEFAULT ").append(column.defaultValue);
    return sb.toString();
  }

  /**
   * The dialect's own parse of a column definition, or null.
   */
  public ColumnDefinition parseColumnDefinition(TokenReader reader) throws Exception
  {
    return null;
  }

  /**
   * The PRIMARY KEY clause of the columns, or null when the dialect has none of its own.
   */
  public String formatPrimaryKey(ItemList<ColumnDefinition> columns) throws Exception
  {
    return null;
  }

  /**
   * Whether a row limit without offset is written as TOP (n) after SELECT, and any other with
   * ORDER BY ... OFFSET n ROWS FETCH, rather than as FETCH FIRST n ROWS ONLY.
   */
  public boolean limitsWithTop()
  {
    return false;
  }

  /**
   * The dialect's own text of an expression, or null.
   */
  public String formatExpression(Expression expression) throws Exception
  {
    return null;
  }

  /**
   * The dialect's COPY statement, or null when the statement is not one.
   */
  public Statement parseCopy(TokenReader reader) throws Exception
  {
    return null;
  }

  /**
   * The alias of a table reference, starting with a space, or "".
   */
  public String formatTableAlias(TableReference qualifiedName) throws Exception
  {
    return qualifiedName.hasAlias() ? " AS " + formatName(qualifiedName.getAlias()) : "";
  }

  /**
   * "catalog.schema.name", the parts that are set.
   */
  public String formatTableName(TableReference qualifiedName) throws Exception
  {
    StringBuilder sb = new StringBuilder();
    for (String part : new String[] { qualifiedName.getCatalog(), qualifiedName.getSchema(), qualifiedName.getName() }) {
      if (part != null) {
        if (sb.length() > 0)
          sb.append('.');
        sb.append(formatName(part));
      }
    }
    return sb.toString();
  }

  /**
   * One operand of an expression: a literal, parameter, column, function call, CAST, subquery or
   * parenthesized expression.
   */
  public Expression parseExpression(TokenReader reader) throws Exception
  {
    return SqlParser.parseOperand(reader, this);
  }

  /**
   * The argument list of a CALL, "(a, b)", or "" without arguments.
   */
  public String formatParameterList(Statement statement)
  {
    ItemList<Expression> parameters = statement.getParameters();
    if (parameters.isEmpty())
      return "";
    try {
      return "(" + ExpressionFormatter.create(this).formatList(parameters) + ")";
    } catch (Exception e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  /**
   * What follows a table reference in this dialect (a PIVOT); the generic dialect has nothing.
   */
  public TableReference parseTableReference(TableReference name, ScopeContext scopeContext, TokenReader reader) throws Exception
  {
    return name;
  }

  /**
   * An UPSERT (its items are the target's key columns) as this database writes it: MERGE INTO t
   * (columns) KEY (keys) VALUES ... here.
   */
  public String formatUpsert(ValuesStatement upsert, ExpressionFormatter formatter) throws Exception
  {
    String columns = upsert.getColumns().isEmpty() ? "" : " (" + formatter.formatNames(upsert.getColumns()) + ")";
    return "MERGE INTO " + formatter.formatTable(upsert.getTable()) + columns + " KEY (" + formatter.formatNames(upsert.getItems()) + ")"
        + formatter.formatValues(upsert);
  }

  public String formatAlias(PivotSpec pivot) throws Exception
  {
    return StringUtil.isBlank(pivot.getName()) ? "" : " AS " + formatName(pivot.getName());
  }
}
