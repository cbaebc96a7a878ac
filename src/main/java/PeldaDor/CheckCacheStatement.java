/*
 * Parses a CHECKCACHE statement into a node that holds the cache and source tables, the repair and
 * skip flags and the FROM/TO bounds, plus a query slot that only the setter fills. The reading
 * constructor consumes tokens until the end or a semicolon and dispatches on each leading word.
 * clone makes a new node of the same context and fills it through copyFrom, so the copy shares the
 * table, expression and query objects with this one.
 */
package PeldaDor;

/**
 * Parse node of CHECKCACHE cache_table [AGAINST source_table] [WITH REPAIR] [SKIP INSERT|DELETE]
 * [FROM expr TO expr]: the tables, options and bounds, and the query that selects the source rows.
 */
public class CheckCacheStatement extends Statement
{
  private TableReference sourceTable;
  private TableReference cacheTable;
  private boolean repair;
  private boolean skipInsert;
  private boolean skipDelete;
  private Expression from;
  private Expression to;
  private StatementWrapper query;

  public CheckCacheStatement(ConnectionContext context)
  {
    super(context);
  }

  /**
   * Reads the statement from its CHECKCACHE keyword; without AGAINST the source table has the
   * cache table's name.
   */
  public CheckCacheStatement(TokenReader reader, ConnectionContext context) throws Exception
  {
    this(context);
    reader.expect("CHECKCACHE");
    // Both fields get the same reference, so without AGAINST the source is the cache table; a
    // later AGAINST replaces only sourceTable.
    cacheTable = sourceTable = SqlParser.parseQualifiedName(reader, context);
    while (!reader.peek().isEnd() && !reader.peek().isKeyword(";")) {
      Token token = reader.peek();
      String word = token.text.toUpperCase();
      // The leading word is consumed before dispatch, so each branch reads what follows it. WITH
      // must be followed by REPAIR, and word is set to "REPAIR" for the flag lines below.
      reader.next();
      if (word.equals("AGAINST"))
        sourceTable = SqlParser.parseQualifiedName(reader, context);
      else if (word.equals("WITH"))
        reader.expect(word = "REPAIR");
      else if (word.equals("SKIP") && (reader.peek().isKeyword("INSERT") || reader.peek().isKeyword("DELETE"))) {
        // SKIP INSERT becomes "INSERTS" and SKIP DELETE becomes "DELETES" to match the flag tests;
        // SKIP before any other word ends in the syntax error.
        word = reader.peek().text.toUpperCase() + "S";
        reader.next();
      }
      else if (word.equals("FROM"))
        from = SqlParser.parseAdditive(reader, context);
      else if (word.equals("TO"))
        to = SqlParser.parseAdditive(reader, context);
      else
        throw SqlParser.syntaxError(reader, token);
      // The flags only turn on, so a repeated option changes nothing, while AGAINST, FROM and TO
      // leave all three as they were.
      repair |= word.equals("REPAIR");
      skipInsert |= word.equals("INSERTS");
      skipDelete |= word.equals("DELETES");
    }
  }

  public TableReference getSourceTable() { return sourceTable; }
  public void setSourceTable(TableReference sourceTable) { this.sourceTable = sourceTable; }
  public TableReference getCacheTable() { return cacheTable; }
  public void setCacheTable(TableReference cacheTable) { this.cacheTable = cacheTable; }
  public boolean isRepair() { return repair; }
  public void setRepair(boolean repair) { this.repair = repair; }
  public boolean isSkipInsert() { return skipInsert; }
  public void setSkipInsert(boolean skipInsert) { this.skipInsert = skipInsert; }
  public boolean isSkipDelete() { return skipDelete; }
  public void setSkipDelete(boolean skipDelete) { this.skipDelete = skipDelete; }
  public Expression getFrom() { return from; }
  public void setFrom(Expression from) { this.from = from; }
  public Expression getTo() { return to; }
  public void setTo(Expression to) { this.to = to; }
  public StatementWrapper getQuery() { return query; }
  public void setQuery(StatementWrapper query) { this.query = query; }

  @Override
  protected void copyFrom(Statement statement)
  {
    super.copyFrom(statement);
    // The argument must be a CheckCacheStatement, or the cast throws.
    CheckCacheStatement other = (CheckCacheStatement)statement;
    sourceTable = other.sourceTable;
    cacheTable = other.cacheTable;
    repair = other.repair;
    skipInsert = other.skipInsert;
    skipDelete = other.skipDelete;
    from = other.from;
    to = other.to;
    query = other.query;
  }

  @Override
  public Object clone()
  {
    // This constructor parses nothing, so every field comes from copyFrom.
    CheckCacheStatement c = new CheckCacheStatement(context);
    c.copyFrom(this);
    return c;
  }
}
