package PeldaDor;

import java.util.ArrayList;
import java.util.List;

/**
 * A statement as the driver handles it: its SQL text, its parse tree (null when it was not parsed),
 * how it was given (ParseMode), the dialect it was parsed with and the parse error when it could
 * not be parsed. parseStatements() is the SQL parser: it splits the text at ';' and parses each
 * statement; a text it does not parse itself becomes an UnparsedStatement that is handed on
 * as written.
 */
public class StatementWrapper implements Cloneable, ContextNode
{
  public Exception error;
  private String sql;
  private Statement statement;
  private ParseMode mode;
  private ConnectionContext context;

  public StatementWrapper(String sql, Statement statement, ParseMode mode)
  {
    this.sql = sql;
    this.statement = statement;
    this.mode = mode;
  }

  /**
   * A statement built as a tree; its text is written from the tree.
   */
  public StatementWrapper(Statement statement)
  {
    this((String) null, statement, statement instanceof SelectStatement ? ParseMode.SELECT : ParseMode.UNPARSED);
  }

  /**
   * A statement built as a tree, written in the dialect.
   */
  public StatementWrapper(ConnectionContext context, Statement statement, ParseMode mode)
  {
    this((String) null, statement, mode);
    this.context = context;
  }

  /**
   * Parses the statements of the text, separated by ';'. A statement with a syntax error gives a
   * wrapper with that error (getParseError()) and the rest of the text, unparsed.
   */
  public static StatementWrapper[] parseStatements(String sql, ConnectionContext context) throws Exception
  {
    List<StatementWrapper> list = new ArrayList<StatementWrapper>();
    TokenReader reader = new TokenReader(sql);
    while (true) {
      while (reader.peek().isKeyword(";"))
        reader.next();
      if (reader.atEnd())
        break;
      int start = reader.peek().position;
      StatementWrapper w;
      try {
        ParseMode[] mode = { ParseMode.UNPARSED };
        Statement root = parseStatement(reader, context, mode);
        Token end = reader.peek();
        if (!end.isEnd() && !end.isKeyword(";"))
          throw SqlParser.syntaxError(reader, end);
        w = new StatementWrapper(sql.substring(start, reader.getPosition()).trim(), root, mode[0]);
      } catch (FunctionException e) {
        w = new StatementWrapper(sql.substring(start).trim(), null, ParseMode.UNPARSED);
        w.error = e;
        reader.setPosition(sql.length());
      }
      w.context = context;
      list.add(w);
    }
    return list.toArray(new StatementWrapper[list.size()]);
  }

  /**
   * The statement inside "{...}" call escape syntax, as "call p(?)".
   */
  public static StatementWrapper parseEscape(String sql, ConnectionContext context) throws Exception
  {
    StatementWrapper[] all = parseStatements(sql, context);
    if (all.length != 1)
      throw ErrorFactory.create(ErrorCategory.STMT, "Expected one statement in the call escape: {0}", sql);
    return all[0];
  }

  /**
   * The one statement of the text in the generic dialect; a syntax error is thrown.
   */
  public static StatementWrapper parse(String sql) throws Exception
  {
    StatementWrapper[] all = parseStatements(sql, null);
    if (all.length != 1)
      throw ErrorFactory.create(ErrorCategory.STMT, "Expected one statement: {0}", sql);
    if (all[0].error != null)
      throw all[0].error;
    return all[0];
  }

  private static Statement parseStatement(TokenReader reader, ConnectionContext context, ParseMode[] mode) throws Exception
  {
    context = SqlParser.orGeneric(context);
    Token first = reader.peek();
    String keyword = first.type == TokenType.Identifier && !first.quoted ? first.text.toUpperCase() : "";
    Statement root;
    int start = reader.getPosition();
    switch (keyword) {
      case "SELECT":
        mode[0] = ParseMode.SELECT;
        return SqlParser.parseSelect(reader, context);
      case "INSERT":
      case "UPSERT":
        mode[0] = keyword.equals("INSERT") ? ParseMode.INSERT : ParseMode.UPSERT;
        return parseInsert(reader, context, keyword);
      case "UPDATE":
        mode[0] = ParseMode.UPDATE;
        return parseUpdate(reader, context);
      case "DELETE":
        mode[0] = ParseMode.DELETE;
        return parseDelete(reader, context);
      case "MERGE":
        root = new MergeStatement(reader, context);
        break;
      case "CALL":
      case "EXEC":
      case "EXECUTE":
        mode[0] = keyword.equals("CALL") ? ParseMode.CALL : ParseMode.EXEC;
        root = parseCall(reader, context, keyword.equals("CALL"));
        break;
      case "ALTER":
        reader.next();
        root = reader.peek().isKeyword("TABLE") ? new AlterTableStatement(reader, context) : null;
        keyword = root != null ? "ALTER TABLE" : keyword;
        break;
      case "CHECKCACHE":
        root = new CheckCacheStatement(reader, context);
        break;
      case "CACHE":
      case "REPLICATE":
        root = parseCopy(reader, context);
        break;
      case "DROP":
        reader.next();
        root = reader.peek().isKeyword("DATABASE") || reader.peek().isKeyword("USER") ? new DropStatement(reader) : null;
        break;
      default:
        root = context.parseCopy(reader);
    }
    if (root == null) {
      reader.setPosition(start);
      root = new UnparsedStatement(reader, context);
      skipStatement(reader);
    }
    root.setName(keyword);
    return root;
  }

  /**
   * Takes the tokens up to the ';' that ends the statement.
   */
  private static void skipStatement(TokenReader reader) throws Exception
  {
    int depth = 0;
    while (!reader.atEnd() && !(depth == 0 && reader.peek().isKeyword(";"))) {
      Token t = reader.next();
      depth += t.type == TokenType.Open ? 1 : t.type == TokenType.Close ? -1 : 0;
    }
  }

  /**
   * "CACHE|REPLICATE [table] [SELECT ...]": the rows of the query, or all rows of the table, copied
   * into the table (the query's table when none is named).
   */
  private static Statement parseCopy(TokenReader reader, ConnectionContext context) throws Exception
  {
    reader.next();
    CopyStatement copy = new CopyStatement(context);
    if (!reader.peek().isKeyword("SELECT"))
      copy.setTable(SqlParser.parseQualifiedName(reader, context));
    if (reader.peek().isKeyword("SELECT") || copy.getTable() == null) {
      copy.setSelect(SqlParser.parseSelect(reader, context));
    } else {
      ScopeContext all = new ScopeContext(null);
      all.setTable(copy.getTable());
      ItemList<ColumnReferenceItem> columns = new ItemList<ColumnReferenceItem>();
      columns.add(new WildcardExpression());
      all.setColumns(columns);
      copy.setSelect(all);
    }
    return copy;
  }

  /**
   * "INSERT|UPSERT INTO t [(columns)] VALUES (...), ... | SELECT ...".
   */
  private static Statement parseInsert(TokenReader reader, ConnectionContext context, String keyword) throws Exception
  {
    reader.expect(keyword);
    reader.expect("INTO");
    TableReference table = SqlParser.parseQualifiedName(reader, context);
    ItemList<ColumnReferenceItem> columns = new ItemList<ColumnReferenceItem>();
    if (reader.peek().type == TokenType.Open) {
      reader.next();
      columns = SqlParser.parseColumnReferences(reader, new ScopeContext(context));
      reader.expect(")");
    }
    ValuesStatement insert;
    Token token = reader.peek();
    if (token.isKeyword("SELECT") || token.type == TokenType.Open) {
      insert = new ValuesStatement(null, null, SqlParser.parseSelect(reader, context));
    } else if (token.isKeyword("VALUES")) {
      reader.next();
      ItemList<Expression[]> rows = new ItemList<Expression[]>();
      ItemList<BoundValue> bound = new ItemList<BoundValue>();
      do {
        if (!rows.isEmpty())
          reader.next();
        List<Expression> row = SqlParser.parseValuesRow(reader, context);
        for (Expression e : row)
          if (e instanceof BoundValue && ((BoundValue) e).isParameter())
            bound.add((BoundValue) e);
        rows.add(row.toArray(new Expression[row.size()]));
      } while (reader.peek().isKeyword(","));
      insert = new ValuesStatement(rows, bound, null);
      // The columns of a one-row VALUES carry their values, which the column checks read.
      for (int i = 0; rows.size() == 1 && i < columns.size() && i < rows.get(0).length; i++)
        columns.set(i, new ColumnExpression(columns.get(i).getTable(), columns.get(i).getName(), null, rows.get(0)[i]));
    } else
      throw SqlParser.syntaxError(reader, token);
    insert.setName(keyword);
    insert.setTable(table);
    insert.setColumns(columns);
    return insert;
  }

  private static Statement parseUpdate(TokenReader reader, ConnectionContext context) throws Exception
  {
    reader.expect("UPDATE");
    UpdateStatement update = new UpdateStatement(context);
    update.setName("UPDATE");
    update.setTable(tableWithAlias(reader, context));
    if (reader.peek().type == TokenType.Open) {
      // UPDATE t (columns) (SELECT ...): the rows of the select update the target by its keys.
      reader.next();
      update.setColumns(SqlParser.parseColumnReferences(reader, update));
      reader.expect(")");
      ItemList<TableReference> sources = new ItemList<TableReference>();
      sources.add(TableReference.builder(null).withSubquery(SqlParser.parseSelect(reader, context)).build());
      update.setSources(sources);
      return update;
    }
    reader.expect("SET");
    ItemList<ColumnReferenceItem> set = new ItemList<ColumnReferenceItem>();
    do {
      if (!set.isEmpty())
        reader.next();
      ColumnExpression column = SqlParser.parseColumnExpression(reader, context);
      reader.expect("=");
      set.add(new ColumnExpression(column.getTable(), column.getName(), null, SqlParser.parseAdditive(reader, context)));
    } while (reader.peek().isKeyword(","));
    update.setColumns(set);
    if (reader.peek().isKeyword("FROM")) {
      reader.next();
      ScopeContext from = new ScopeContext(context);
      do {
        if (!from.getTables().isEmpty())
          reader.next();
        SqlParser.parseTable(context, from, reader);
      } while (reader.peek().isKeyword(","));
      update.setSources(from.getTables());
      // The join of the target with the other tables: the first JOIN, else the first other table.
      for (TableReference t : from.getTables()) {
        if (update.getJoin() == null && t.getJoin() != null)
          update.setJoin(t.getJoin());
        else if (update.getJoin() == null && !StringUtil.equalsIgnoreCase(t.getName(), update.getTable().getName()))
          update.setJoin(new JoinClause(JoinType.CROSS, t, null));
      }
    }
    where(reader, context, update);
    return update;
  }

  private static Statement parseDelete(TokenReader reader, ConnectionContext context) throws Exception
  {
    reader.expect("DELETE");
    if (reader.peek().isKeyword("FROM"))
      reader.next();
    DeleteStatement delete = new DeleteStatement(context);
    delete.setName("DELETE");
    delete.setTable(tableWithAlias(reader, context));
    where(reader, context, delete);
    return delete;
  }

  private static TableReference tableWithAlias(TokenReader reader, ConnectionContext context) throws Exception
  {
    TableReference name = SqlParser.parseQualifiedName(reader, context);
    String alias = name.getName();
    Token token = reader.peek();
    if (token.isKeyword("AS")) {
      reader.next();
      token = reader.peek();
    }
    if (token.type == TokenType.Identifier && !token.isKeyword("SET") && !token.isKeyword("WHERE"))
      alias = context.resolveName(reader.next());
    return TableReference.builder(name.getCatalog(), name.getSchema(), name.getName()).withAlias(alias).build();
  }

  private static void where(TokenReader reader, ConnectionContext context, Statement statement) throws Exception
  {
    if (reader.peek().isKeyword("WHERE")) {
      reader.next();
      statement.setWhere(SqlParser.parseCondition(reader, context));
    }
  }

  /**
   * "CALL p(a, b)" or "EXEC p a, b"; an EXEC argument is a column item, named ("@a = 1") or not.
   */
  private static Statement parseCall(TokenReader reader, ConnectionContext context, boolean call) throws Exception
  {
    reader.next();
    CallStatement statement = new CallStatement(context);
    TableReference name = SqlParser.parseQualifiedName(reader, context);
    statement.setQualifiedName(name);
    statement.setProcedureName(name.getName());
    ItemList<Expression> args = new ItemList<Expression>();
    boolean parens = reader.peek().type == TokenType.Open;
    if (parens)
      reader.next();
    if (!reader.atEnd() && !reader.peek().isKeyword(")") && !reader.peek().isKeyword(";")) {
      do {
        if (!args.isEmpty())
          reader.next();
        Expression arg = SqlParser.parseAdditive(reader, context);
        String named = null;
        if (!call && arg instanceof BoundValue && ((BoundValue) arg).isParameter() && reader.peek().isKeyword("=")) {
          reader.next();
          named = ((BoundValue) arg).getParameterName();
          arg = SqlParser.parseAdditive(reader, context);
        }
        args.add(call ? arg : new ColumnExpression(named, arg));
      } while (reader.peek().isKeyword(","));
    }
    if (parens)
      reader.expect(")");
    statement.setParameters(args);
    return statement;
  }

  // --- The statement -------------------------------------------------

  public Statement getStatement()
  {
    return this.statement;
  }

  public ConnectionContext getContext()
  {
    return this.context;
  }

  /**
   * The dialect the statement is written in.
   */
  public void setContext(ConnectionContext context)
  {
    this.context = context;
  }

  public ParseMode getParseMode()
  {
    return this.mode;
  }

  public Exception getParseError()
  {
    return this.error;
  }

  /**
   * The statement's text; for a statement built as a tree, the tree written as SQL. A CALL built
   * from an SP or EXEC request is given the request's name, not a text.
   */
  public String getSql() throws Exception
  {
    boolean built = this.mode == ParseMode.CALL && this.sql != null && !this.sql.trim().regionMatches(true, 0, "CALL", 0, 4);
    if ((this.sql == null || built) && this.statement != null)
      return ExpressionFormatter.create(this.context).formatStatement(this.statement);
    return this.sql;
  }

  /**
   * Whether the statement was parsed from its text, not built as a tree.
   */
  public boolean isParsed()
  {
    return this.sql != null && this.statement != null && !(this.statement instanceof UnparsedStatement);
  }

  /**
   * The statement's kind, its first keyword ("SELECT", "SET", ...); the text of a statement that
   * was not parsed (a procedure name).
   */
  public String getName()
  {
    return this.statement == null ? this.sql : this.statement.getName();
  }

  public boolean isProcedureCall()
  {
    return this.mode == ParseMode.SP || this.mode == ParseMode.EXEC || this.mode == ParseMode.CALL
        || this.statement instanceof CallStatement;
  }

  public SelectStatement getSelect()
  {
    return this.statement instanceof SelectStatement ? (SelectStatement) this.statement : null;
  }

  public UpdateStatement getUpdate()
  {
    return this.statement instanceof UpdateStatement ? (UpdateStatement) this.statement : null;
  }

  public ValuesStatement getInsert()
  {
    return this.statement instanceof ValuesStatement && this.mode != ParseMode.UPSERT ? (ValuesStatement) this.statement : null;
  }

  public ValuesStatement getUpsert()
  {
    return this.statement instanceof ValuesStatement && this.mode == ParseMode.UPSERT ? (ValuesStatement) this.statement : null;
  }

  public ValuesStatement getUpsertClause()
  {
    return getUpsert();
  }

  public ValuesStatement getInsertClause()
  {
    return getInsert();
  }

  public DeleteStatement getDelete()
  {
    return this.statement instanceof DeleteStatement ? (DeleteStatement) this.statement : null;
  }

  public MergeStatement getMerge()
  {
    return this.statement instanceof MergeStatement ? (MergeStatement) this.statement : null;
  }

  public AlterTableStatement getAlterTable()
  {
    return this.statement instanceof AlterTableStatement ? (AlterTableStatement) this.statement : null;
  }

  public CallStatement getCallInfo()
  {
    return this.statement instanceof CallStatement ? (CallStatement) this.statement : null;
  }

  /**
   * The arguments of an EXEC statement, or null.
   */
  public ExecParams getExecParams()
  {
    return this.mode == ParseMode.EXEC && getCallInfo() != null ? new ExecParams(getCallInfo().getParameters()) : null;
  }

  /**
   * The unparsed statement when its text starts with the words, else null.
   */
  private Statement kind(String... words) throws Exception
  {
    if (!(this.statement instanceof UnparsedStatement) || this.sql == null)
      return null;
    TokenReader reader = new TokenReader(this.sql);
    for (String word : words) {
      if (!reader.peek().isKeyword(word))
        return null;
      reader.next();
    }
    return this.statement;
  }

  public Statement getTransactionStart() throws Exception
  {
    Statement s = kind("BEGIN");
    return s != null ? s : kind("START", "TRANSACTION");
  }

  public Statement getTransactionEnd() throws Exception
  {
    Statement s = kind("COMMIT");
    return s != null ? s : kind("ROLLBACK");
  }

  public Statement getUse() throws Exception
  {
    return kind("USE");
  }

  public Statement getShow() throws Exception
  {
    return kind("SHOW");
  }

  public Statement getKill() throws Exception
  {
    return kind("KILL");
  }

  public Statement getReset() throws Exception
  {
    return kind("RESET");
  }

  public Statement getLoad() throws Exception
  {
    return kind("LOAD");
  }

  public Statement getGrant() throws Exception
  {
    return kind("GRANT");
  }

  public Statement getTruncate() throws Exception
  {
    return kind("TRUNCATE");
  }

  public Statement getCreateTable() throws Exception
  {
    return kind("CREATE", "TABLE");
  }

  public Statement getDropTable() throws Exception
  {
    return kind("DROP", "TABLE");
  }

  /**
   * This wrapper when the statement is CREATE [LOCAL] VIEW (getViewKind() tells which), else null.
   */
  public StatementWrapper getCreateView() throws Exception
  {
    return kind("CREATE", "VIEW") != null || kind("CREATE", "LOCAL", "VIEW") != null ? this : null;
  }

  public String getViewKind() throws Exception
  {
    return kind("CREATE", "LOCAL", "VIEW") != null ? "LOCAL VIEW" : "VIEW";
  }

  public Statement getDropLocalView() throws Exception
  {
    return kind("DROP", "LOCAL", "VIEW");
  }

  public Statement getLocalView() throws Exception
  {
    return kind("LOCAL", "VIEW");
  }

  public CopyStatement getCache()
  {
    return this.statement instanceof CopyStatement && "CACHE".equals(this.statement.getName()) ? (CopyStatement) this.statement : null;
  }

  public CheckCacheStatement getCheckCache()
  {
    return this.statement instanceof CheckCacheStatement ? (CheckCacheStatement) this.statement : null;
  }

  public CopyStatement getReplicate()
  {
    return this.statement instanceof CopyStatement && "REPLICATE".equals(this.statement.getName()) ? (CopyStatement) this.statement : null;
  }

  public Statement getExecute() throws Exception
  {
    return null;
  }

  public Statement getUpdategram() throws Exception
  {
    return null;
  }

  public Statement getMetaQuery() throws Exception
  {
    return null;
  }

  /**
   * A statement of the dialect's own (COPY), or null.
   */
  public Statement getCommand() throws Exception
  {
    return this.statement instanceof CopyStatement ? this.statement : null;
  }

  /**
   * Normalizes a query as the options (NormalizationOptions, the SubQueryType set of one, or the
   * names of the NormalizationOptions setting) ask. SemiAntiJoinIN, SemiAntiJoinEXISTS and
   * CriteriaWithSubQuery turn WHERE equalities into join predicates (JoinReorderVisitor) and IN and
   * EXISTS subqueries into joins (SubQueryUnnester); a form they do not take leaves the query as it
   * was. FixUniqueAlias gives select items with the same name as an earlier one an alias of their
   * own ("x", "x_2"). True when the query changed.
   */
  public boolean normalize(Object options, DriverConnection connection) throws Exception
  {
    boolean changed = false;
    java.util.EnumSet<SubQueryType> types = NormalizationOptions.of(options);
    if (getSelect() != null && (types.size() > 1 || !types.contains(SubQueryType.FixUniqueAlias) && !types.isEmpty())) {
      SelectStatement work = (SelectStatement) getSelect().clone();
      String before = ExpressionFormatter.getInstance().formatStatement(work);
      IndexCatalog catalog = connection instanceof MetadataSource ? (scope, schema, name) -> ((MetadataSource) connection).getColumns(null, schema, name) : null;
      java.util.ArrayList<Exception> errors = new java.util.ArrayList<Exception>();
      try {
        new JoinReorderVisitor(null, errors).rewrite(work, new RewriteOptions(), new RewriteState());
        for (SubQueryType type : types)
          if (type != SubQueryType.FixUniqueAlias)
            new SubQueryUnnester(type, null, errors).visit(work, catalog, new RewriteContext(null, work, new RewriteOptions()));
        changed = !before.equals(ExpressionFormatter.getInstance().formatStatement(work));
      } catch (FunctionException e) {
        errors.add(e);
      }
      if (changed && errors.isEmpty())
        this.statement = work;
      else
        changed = false;
    }
    SelectStatement select = getSelect();
    if (select == null || select instanceof SetOperationStatement || !types.contains(SubQueryType.FixUniqueAlias))
      return changed;
    java.util.HashSet<String> names = new java.util.HashSet<String>();
    ItemList<ColumnReferenceItem> columns = select.getColumns();
    for (int i = 0; i < columns.size(); i++) {
      ColumnReferenceItem c = columns.get(i);
      String n = c.getDisplayName();
      if (n == null || c instanceof WildcardExpression)
        continue;
      String unique = n;
      for (int k = 2; names.contains(unique.toUpperCase()); k++)
        unique = n + "_" + k;
      if (!unique.equals(n) && c instanceof ColumnExpression) {
        columns.set(i, new ColumnExpression(c.getTable(), c.getName(), unique));
        changed = true;
      }
      names.add(unique.toUpperCase());
    }
    return changed;
  }

  /**
   * Gives a statement built as a tree its text.
   */
  public static void prepare(StatementWrapper wrapper, DriverConnection connection, Object options) throws Exception
  {
    wrapper.sql = wrapper.getSql();
  }

  /**
   * The copy has its own tree.
   */
  @Override
  public Object clone()
  {
    try {
      StatementWrapper copy = (StatementWrapper) super.clone();
      copy.statement = this.statement == null ? null : (Statement) this.statement.clone();
      return copy;
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e);
    }
  }
}
