/*
 * Parses SQL text from a TokenReader into statement and expression objects by recursive descent,
 * one method per precedence level. Expressions flow from parseOr through AND, NOT, predicates,
 * additive, multiplicative and unary levels, and end in the dialect's
 * ConnectionContext.parseExpression for single operands. SELECT parsing builds a ScopeContext per
 * query term and chains set operations; parseTable folds each FROM item's joins into a
 * right-nested chain of TableReference objects. Lookahead saves the reader position, peeks past
 * one token and restores it. Constraint bodies, CAST types and window frames are kept as
 * substrings of the source text rather than parsed into objects.
 */
package PeldaDor;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The SQL parser's reading of names, expressions, conditions, table references and SELECT, on the
 * tokens of a TokenReader. Operands are read by the dialect (ConnectionContext.parseExpression),
 * so a dialect can add forms of its own; names are resolved by the dialect too.
 */
public class SqlParser
{
  /**
   * One instance, built with the no-argument constructor, serves every parse that is given a null
   * context or a statement without one.
   */
  private static final ConnectionContext GENERIC = new ConnectionContext();

  /** Words that end an expression or a list and are never taken as an alias. */
  static final HashSet<String> RESERVED = new HashSet<String>(Arrays.asList("FROM", "WHERE", "GROUP", "HAVING",
      "ORDER", "LIMIT", "OFFSET", "FETCH", "UNION", "EXCEPT", "INTERSECT", "JOIN", "INNER", "LEFT", "RIGHT", "FULL", "CROSS",
      "OUTER", "ON", "AS", "AND", "OR", "NOT", "INTO", "VALUES", "SET", "FOR", "WHEN", "THEN", "ELSE", "END", "USING", "WITH",
      "IS", "IN", "LIKE", "BETWEEN", "ASC", "DESC", "NULLS", "PIVOT", "UNPIVOT", "SELECT", "WINDOW", "ESCAPE"));

  /**
   * Falls back to the shared GENERIC context when the statement is null or has no context;
   * parseSelectList passes its ScopeContext here.
   */
  static ConnectionContext contextOf(Statement statement)
  {
    return statement == null || statement.getContext() == null ? GENERIC : statement.getContext();
  }

  static ConnectionContext orGeneric(ConnectionContext context)
  {
    return context == null ? GENERIC : context;
  }

  /**
   * The parse error for the token: "Syntax error near 'x' at position n."
   */
  static Exception syntaxError(TokenReader reader, Token token) throws Exception
  {
    // The end token is described in words and any other token is quoted, so a stray FROM at offset
    // 14 gives "Syntax error near 'FROM' at position 14."
    return reader.createError(MessageFormatter.format("Syntax error near {0} at position {1}.",
        token.isEnd() ? "the end of the statement" : "'" + token + "'", token.position));
  }

  // --- Names ---------------------------------------------------------

  /**
   * Takes "IF EXISTS" when it comes next.
   */
  public static boolean parseIfExists(TokenReader reader) throws Exception
  {
    // Only peeks, so nothing is consumed when IF is absent; once IF is taken, EXISTS is required
    // through reader.expect.
    if (!reader.peek().isKeyword("IF"))
      return false;
    reader.next();
    reader.expect("EXISTS");
    return true;
  }

  private static String parseName(TokenReader reader, ConnectionContext context) throws Exception
  {
    Token token = reader.peek();
    // Only Identifier tokens are names; the dialect's resolveName then turns the token into the
    // stored name string.
    if (token.type != TokenType.Identifier)
      throw syntaxError(reader, token);
    reader.next();
    return orGeneric(context).resolveName(token);
  }

  /**
   * "[catalog.][schema.]name".
   */
  public static TableReference parseQualifiedName(TokenReader reader, ConnectionContext context) throws Exception
  {
    // At most three parts are read, so in "a.b.c.d" the ".d" is left unread for the caller.
    List<String> parts = new ArrayList<String>();
    parts.add(parseName(reader, context));
    while (reader.peek().isKeyword(".") && parts.size() < 3) {
      reader.next();
      parts.add(parseName(reader, context));
    }
    // Missing leading parts become null: "t" gives [null, null, t] and "s.t" gives [null, s, t].
    while (parts.size() < 3)
      parts.add(0, null);
    return TableReference.builder(parts.get(0), parts.get(1), parts.get(2)).build();
  }

  /**
   * "[table.]column".
   */
  public static ColumnExpression parseColumnExpression(TokenReader reader, ConnectionContext context) throws Exception
  {
    TableReference name = parseQualifiedName(reader, context);
    // The three name parts are shifted down one level: "t.c" becomes column c of table t, and
    // "s.t.c" becomes column c of s.t. A lone "c" has no schema, so qualifier returns null and the
    // column is unqualified.
    return new ColumnExpression(qualifier(name.getCatalog(), name.getSchema()), name.getName());
  }

  /**
   * "a, b, ...": the column names.
   */
  public static ItemList<ColumnReferenceItem> parseColumnReferences(TokenReader reader, Statement statement) throws Exception
  {
    ItemList<ColumnReferenceItem> columns = new ItemList<ColumnReferenceItem>();
    do {
      // The first pass has nothing to skip; every later pass consumes the comma that kept the loop
      // going. At least one column is always required.
      if (!columns.isEmpty())
        reader.next();
      columns.add(parseColumnExpression(reader, contextOf(statement)));
    } while (reader.peek().isKeyword(","));
    return columns;
  }

  /**
   * The table constraint from the current token to the end of its parenthesized part(s), kept as
   * written: PRIMARY KEY (...), UNIQUE (...), CHECK (...), FOREIGN KEY (...) REFERENCES t (...).
   */
  public static ConstraintBody parseConstraintBody(TokenReader reader, Statement statement) throws Exception
  {
    // The offset of the first token; the returned text is cut from the source starting here.
    int start = reader.peek().position;
    Token first = reader.next();
    if (!first.isKeyword("PRIMARY") && !first.isKeyword("UNIQUE") && !first.isKeyword("CHECK") && !first.isKeyword("FOREIGN"))
      throw syntaxError(reader, first);
    int depth = 0;
    boolean opened = false;
    // The copy stops when all parentheses are closed and at least one was opened, unless
    // REFERENCES follows. REFERENCES resets the opened flag, so for "FOREIGN KEY (a) REFERENCES t
    // (b)" the loop runs past "(a)" and stops after "(b)". With no parentheses at all, it runs to
    // the end of the statement.
    while (!reader.atEnd() && !(depth == 0 && opened && !reader.peek().isKeyword("REFERENCES"))) {
      Token t = reader.next();
      if (t.type == TokenType.Open) {
        depth++;
        opened = true;
      } else if (t.type == TokenType.Close)
        depth--;
      else if (t.isKeyword("REFERENCES"))
        opened = false;
    }
    // getPosition is the text offset after the last token read, so the substring covers exactly
    // the tokens consumed, trimmed of surrounding blanks.
    return new ConstraintBody(reader.getText().substring(start, reader.getPosition()).trim());
  }

  /**
   * "(definition, ...)" into the list.
   */
  public static void parseColumnDefinitions(TokenReader reader, ItemList<ColumnDefinition> columns, ConnectionContext context) throws Exception
  {
    reader.expect("(");
    do {
      // Whether a comma is skipped depends on the list being non-empty, so callers pass an empty
      // list.
      if (!columns.isEmpty())
        reader.next();
      columns.add(parseColumnDefinition(reader, context));
    } while (reader.peek().isKeyword(","));
    reader.expect(")");
  }

  public static ColumnDefinition parseColumnDefinition(TokenReader reader, ConnectionContext context) throws Exception
  {
    return ColumnParser.parseColumnSpec(reader, null, context);
  }

  private static TableReference qualifier(String schema, String table)
  {
    // A null table means an unqualified column and yields no qualifier; otherwise the table
    // reference is aliased by its own name.
    return table == null ? null : TableReference.builder(null, schema, table).withAlias(table).build();
  }

  // --- Expressions ---------------------------------------------------

  /**
   * An expression or condition: OR of AND of [NOT] predicates.
   */
  public static Expression parseExpression(TokenReader reader, Statement statement) throws Exception
  {
    // The lowest precedence level, so a full condition such as "a = 1 OR b IS NULL" is accepted,
    // using the statement's context.
    return parseOr(reader, contextOf(statement));
  }

  /**
   * A search condition (WHERE, ON, HAVING).
   */
  public static Condition parseCondition(TokenReader reader, ConnectionContext context) throws Exception
  {
    Token start = reader.peek();
    Expression e = parseOr(reader, orGeneric(context));
    // The error points at the first token of the expression, not at where parsing stopped.
    if (!(e instanceof Condition))
      throw reader.createError(MessageFormatter.format("Expected a condition at position {0}.", start.position));
    return (Condition) e;
  }

  private static Expression parseOr(TokenReader reader, ConnectionContext context) throws Exception
  {
    // Each OR operand is an AND chain, so AND binds tighter: "a OR b AND c" gives a OR (b AND c).
    Expression left = parseAnd(reader, context);
    while (reader.peek().isKeyword("OR")) {
      reader.next();
      // Left-associative: "a OR b OR c" becomes (a OR b) OR c.
      left = new LogicalCondition(left, LogicalOperator.Or, parseAnd(reader, context));
    }
    return left;
  }

  private static Expression parseAnd(TokenReader reader, ConnectionContext context) throws Exception
  {
    Expression left = parseNot(reader, context);
    while (reader.peek().isKeyword("AND")) {
      reader.next();
      left = new LogicalCondition(left, LogicalOperator.And, parseNot(reader, context));
    }
    return left;
  }

  private static Expression parseNot(TokenReader reader, ConnectionContext context) throws Exception
  {
    // NOT applies to one predicate and may repeat: "NOT NOT x" wraps twice, and "NOT a = 1 AND b"
    // gives (NOT a = 1) AND b.
    if (reader.peek().isKeyword("NOT")) {
      reader.next();
      return new NegatedExpression(parseNot(reader, context));
    }
    return parsePredicate(reader, context);
  }

  private static Expression parsePredicate(TokenReader reader, ConnectionContext context) throws Exception
  {
    // EXISTS must be followed by a parenthesized SELECT.
    if (reader.peek().isKeyword("EXISTS")) {
      reader.next();
      return new ExistsExpression(parseSubquery(reader, context));
    }
    Expression left = parseAdditive(reader, context);
    Token token = reader.peek();
    // Only Symbol tokens are looked up; a null from ComparisonOperator.of means the symbol is no
    // comparison, and parsing goes on to the keyword predicates.
    ComparisonOperator op = token.type == TokenType.Symbol ? ComparisonOperator.of(token.text) : null;
    if (op != null) {
      reader.next();
      Token q = reader.peek();
      // "x > ANY (SELECT ...)" keeps the operator and the quantifier word upper-cased; SOME is
      // kept as written, not mapped to ANY.
      if (q.isKeyword("ANY") || q.isKeyword("ALL") || q.isKeyword("SOME")) {
        reader.next();
        return new QuantifiedCondition(left, parseSubquery(reader, context), op, q.text.toUpperCase());
      }
      // Both sides are additive expressions, so comparisons do not chain: in "a = b = c" the "= c"
      // is left for the caller.
      return new OperatorExpression(left, op, parseAdditive(reader, context));
    }
    boolean not = false;
    // NOT after the left operand is taken here for "NOT LIKE", "NOT IN" and "NOT BETWEEN"; the
    // token after it decides the predicate.
    if (token.isKeyword("NOT")) {
      reader.next();
      not = true;
      token = reader.peek();
    }
    Expression result;
    if (token.isKeyword("LIKE")) {
      reader.next();
      Expression pattern = parseAdditive(reader, context);
      Expression escape = null;
      if (reader.peek().isKeyword("ESCAPE")) {
        reader.next();
        escape = parseAdditive(reader, context);
      }
      // The null third argument leaves the plain right-operand slot empty; pattern and optional
      // escape are passed separately.
      result = new OperatorExpression(left, ComparisonOperator.LIKE, null, pattern, escape);
    } else if (token.isKeyword("IN")) {
      reader.next();
      // "(SELECT" or "(WITH" after IN selects the subquery form; the left operand object is handed
      // to both the operator and the InSubQueryExpression.
      if (isSubquery(reader)) {
        result = new OperatorExpression(left, ComparisonOperator.IN, new InSubQueryExpression(left, parseSubquery(reader, context)));
      } else {
        reader.expect("(");
        List<Expression> items = new ArrayList<Expression>();
        // The list needs at least one item, and even a single item is wrapped in a ListExpression.
        do {
          if (!items.isEmpty())
            reader.next();
          items.add(parseAdditive(reader, context));
        } while (reader.peek().isKeyword(","));
        reader.expect(")");
        result = new OperatorExpression(left, ComparisonOperator.IN, new ListExpression(items.toArray(new Expression[items.size()])));
      }
    } else if (token.isKeyword("BETWEEN")) {
      reader.next();
      // The low bound is read at additive level, so the AND between the bounds is not taken as a
      // logical AND.
      Expression low = parseAdditive(reader, context);
      reader.expect("AND");
      Expression high = parseAdditive(reader, context);
      // "x BETWEEN 1 AND 5" becomes (x >= 1) AND (x <= 5); the second comparison gets a clone of x
      // so the two comparisons do not share one node.
      result = new LogicalCondition(new OperatorExpression(left, ComparisonOperator.BIGGER_EQUAL, low), LogicalOperator.And,
          new OperatorExpression((Expression) left.clone(), ComparisonOperator.SMALLER_EQUAL, high));
    } else if (token.isKeyword("IS") && !not) {
      reader.next();
      if (reader.peek().isKeyword("NOT")) {
        reader.next();
        not = true;
      }
      reader.expect("NULL");
      result = new OperatorExpression(left, ComparisonOperator.IS, new BoundValue(SqlValue.getNull()));
    } else if (not) {
      throw syntaxError(reader, token);
    } else
      return left;
    // The negation covers the whole predicate: "a NOT BETWEEN 1 AND 5" gives NOT ((a >= 1) AND (a
    // <= 5)).
    return not ? new NegatedExpression(result) : result;
  }

  /**
   * Terms joined with +, - and ||.
   */
  public static Expression parseAdditive(TokenReader reader, ConnectionContext context) throws Exception
  {
    // Public entry point, so a null context falls back here before the lower levels use it.
    context = orGeneric(context);
    Expression left = parseMultiplicative(reader, context);
    // Concatenation shares the level of + and -, and the chain is left-associative: "a - b + c"
    // gives (a - b) + c.
    while (reader.peek().isKeyword("+") || reader.peek().isKeyword("-") || reader.peek().isKeyword("||")) {
      String op = reader.next().text;
      left = new BinaryExpression(op, left, parseMultiplicative(reader, context));
    }
    return left;
  }

  private static Expression parseMultiplicative(TokenReader reader, ConnectionContext context) throws Exception
  {
    Expression left = parseUnary(reader, context);
    // Each additive operand is a multiplicative chain, so "a + b * c" gives a + (b * c).
    while (reader.peek().isKeyword("*") || reader.peek().isKeyword("/") || reader.peek().isKeyword("%")) {
      String op = reader.next().text;
      left = new BinaryExpression(op, left, parseUnary(reader, context));
    }
    return left;
  }

  private static Expression parseUnary(TokenReader reader, ConnectionContext context) throws Exception
  {
    Token token = reader.peek();
    // A sign directly before a number is folded into the literal: "-5" becomes the INTEGER -5.
    // Otherwise + is dropped and - becomes a NEGATE call, so "- -5" gives NEGATE(-5).
    if (token.isKeyword("-") || token.isKeyword("+")) {
      reader.next();
      Token next = reader.peek();
      if (next.type == TokenType.Number) {
        reader.next();
        // Whether the literal is INTEGER or DECIMAL follows the token's value type, not its text.
        return number(token.text.equals("-") ? "-" + next.text : next.text, next.value instanceof Integer);
      }
      // The sign binds tighter than * and /, so "-a * b" gives NEGATE(a) * b.
      Expression operand = parseUnary(reader, context);
      if (token.text.equals("+"))
        return operand;
      ItemList<Expression> args = new ItemList<Expression>();
      args.add(operand);
      return new FunctionColumn("NEGATE", args);
    }
    // All other operands are read by the dialect, which may add forms of its own.
    return context.parseExpression(reader);
  }

  private static BoundValue number(String text, boolean integer)
  {
    // Non-integer numbers become BigDecimal, which keeps the written scale: "2.50" stays 2.50, not
    // 2.5.
    return new BoundValue(integer ? new SqlValue(Types.INTEGER, Integer.valueOf(text))
        : new SqlValue(Types.DECIMAL, new java.math.BigDecimal(text)));
  }

  /**
   * One operand: a literal (DATE '...', TIME '...' and TIMESTAMP '...' too), parameter, NULL, TRUE,
   * FALSE, '*', column, [table.]*, function call, CAST(x AS type), scalar subquery or parenthesized
   * expression.
   */
  public static Expression parseOperand(TokenReader reader, ConnectionContext context) throws Exception
  {
    Token token = reader.peek();
    switch (token.type) {
      case Number:
        reader.next();
        // Each literal case consumes its token before returning.
        return number(token.text, token.value instanceof Integer);
      case String:
        reader.next();
        // The token's value, not its text, becomes the VARCHAR value.
        return new BoundValue(new SqlValue(Types.VARCHAR, token.value));
      case Parameter:
        reader.next();
        // A parameter is bound by its text, to be given a value later.
        return new BoundValue(token.text);
      case Open:
        // "(" followed by SELECT or WITH is a scalar subquery; any other parenthesis groups an
        // expression parsed from the OR level, so "(a OR b) AND c" keeps the OR inside.
        if (isSubquery(reader))
          return new SubqueryExpression(parseSubquery(reader, context));
        reader.next();
        Expression inner = parseOr(reader, context);
        reader.expect(")");
        return inner;
      case Symbol:
        // A bare "*", as in COUNT(*) or SELECT *.
        if (token.isKeyword("*")) {
          reader.next();
          return new WildcardExpression();
        }
        // "{" opens an ODBC escape; parseEscape consumes the brace itself.
        if (token.isKeyword("{"))
          return parseEscape(reader, context);
        throw syntaxError(reader, token);
      case Identifier:
        break;
      default:
        throw syntaxError(reader, token);
    }
    // Keywords count only unquoted, so a quoted NULL or DATE is read as a name.
    if (!token.quoted) {
      if (token.isKeyword("NULL")) {
        reader.next();
        return new BoundValue(SqlValue.getNull());
      }
      if (token.isKeyword("TRUE") || token.isKeyword("FALSE")) {
        reader.next();
        return new BoundValue(new SqlValue(Types.BOOLEAN, Boolean.valueOf(token.text.equalsIgnoreCase("TRUE"))));
      }
      // DATE, TIME and TIMESTAMP are literals only when a string follows; otherwise they fall
      // through and are read as names or function calls.
      if ((token.isKeyword("DATE") || token.isKeyword("TIME") || token.isKeyword("TIMESTAMP")) && isLiteral(reader))
        return parseDateTime(reader, token, token.text.toUpperCase() + " literal");
      // An unquoted reserved word cannot be an operand, so "SELECT FROM t" fails at FROM instead
      // of reading FROM as a column.
      if (RESERVED.contains(token.text.toUpperCase()))
        throw syntaxError(reader, token);
    }
    List<String> parts = new ArrayList<String>();
    parts.add(parseName(reader, context));
    // Dotted names may be any length; ".*" ends the name as a qualified wildcard, "s.t.*"
    // qualified by s.t and "t.*" by t alone.
    while (reader.peek().isKeyword(".")) {
      reader.next();
      if (reader.peek().isKeyword("*")) {
        reader.next();
        return new WildcardExpression(qualifier(parts.size() > 1 ? parts.get(parts.size() - 2) : null, parts.get(parts.size() - 1)));
      }
      parts.add(parseName(reader, context));
    }
    // A parenthesis after the name makes a call whose name is the joined parts, for example "s.f".
    if (reader.peek().type == TokenType.Open)
      return parseFunction(reader, context, String.join(".", parts));
    // The last part is the column and the two before it the table and schema; any earlier parts
    // are dropped.
    String column = parts.get(parts.size() - 1);
    String table = parts.size() > 1 ? parts.get(parts.size() - 2) : null;
    String schema = parts.size() > 2 ? parts.get(parts.size() - 3) : null;
    return new ColumnExpression(qualifier(schema, table), column);
  }

  /**
   * An ODBC escape: {fn name(arguments)}, a call of "fn name" whose SQL_TSI_ unit is a Keyword, or
   * {d 'yyyy-mm-dd'}, {t 'hh:mm:ss'} or {ts 'yyyy-mm-dd hh:mm:ss[.f]'}, a date, time or timestamp.
   */
  private static Expression parseEscape(TokenReader reader, ConnectionContext context) throws Exception
  {
    // Consumes "{"; the matching "}" is required at the end for either form.
    reader.next();
    Token kind = reader.peek();
    Expression e;
    if (kind.isKeyword("fn")) {
      reader.next();
      // The call's name is "fn " followed by the resolved function name.
      FunctionColumn f = (FunctionColumn) parseFunction(reader, context, "fn " + parseName(reader, context));
      Expression unit = f.getArguments().isEmpty() ? null : f.getArguments().get(0);
      // An unqualified first argument starting with SQL_TSI_ would otherwise be a column; it is
      // replaced by a Keyword, so in a TIMESTAMPADD escape the unit SQL_TSI_DAY stays a word.
      if (unit instanceof ColumnExpression && ((ColumnExpression) unit).getTable() == null
          && ((ColumnExpression) unit).getName().toUpperCase().startsWith("SQL_TSI_"))
        f.getArguments().set(0, new Keyword(((ColumnExpression) unit).getName()));
      e = f;
    } else
      e = parseDateTime(reader, kind, "escape " + kind.text);
    reader.expect("}");
    return e;
  }

  /**
   * The string after the kind as a date (d, DATE), time (t, TIME) or timestamp (ts, TIMESTAMP).
   */
  private static BoundValue parseDateTime(TokenReader reader, Token kind, String what) throws Exception
  {
    // Consumes the kind word; the token after it must be a string.
    reader.next();
    Token value = reader.peek();
    if (value.type != TokenType.String)
      throw syntaxError(reader, value);
    // Upper-casing lets the ODBC letters and the SQL keywords share one test: "d" and "DATE" both
    // give a date.
    String k = kind.text.toUpperCase();
    BoundValue e;
    try {
      // The JDBC valueOf methods take fixed formats and throw IllegalArgumentException for text
      // such as a date without dashes; that is reported with the value, the construct and its
      // position.
      if (k.equals("D") || k.equals("DATE"))
        e = new BoundValue(new SqlValue(Types.DATE, java.sql.Date.valueOf(value.text)));
      else if (k.equals("T") || k.equals("TIME"))
        e = new BoundValue(new SqlValue(Types.TIME, java.sql.Time.valueOf(value.text)));
      else if (k.equals("TS") || k.equals("TIMESTAMP"))
        e = new BoundValue(new SqlValue(Types.TIMESTAMP, java.sql.Timestamp.valueOf(value.text)));
      else
        throw syntaxError(reader, kind);
    } catch (IllegalArgumentException ex) {
      throw reader.createError(MessageFormatter.format("The value {0} of the {1} is not valid, at position {2}.",
          "'" + value.text + "'", what, value.position));
    }
    // The string is consumed only after its conversion succeeded.
    reader.next();
    return e;
  }

  private static Expression parseFunction(TokenReader reader, ConnectionContext context, String name) throws Exception
  {
    reader.expect("(");
    ItemList<Expression> args = new ItemList<Expression>();
    boolean distinct = false;
    // CAST keeps its source type as text: "CAST(x AS DECIMAL(10,2))" gives the arguments x and the
    // OTHER value "DECIMAL(10,2)".
    if (name.equalsIgnoreCase("CAST")) {
      args.add(parseOr(reader, context));
      reader.expect("AS");
      int start = reader.peek().position;
      ColumnParser.parseTypeParts(reader, null);
      args.add(new BoundValue(new SqlValue(Types.OTHER, reader.getText().substring(start, reader.getPosition()).trim())));
    } else if (!reader.peek().isKeyword(")")) {
      if (reader.peek().isKeyword("DISTINCT")) {
        reader.next();
        distinct = true;
      }
      do {
        if (!args.isEmpty())
          reader.next();
        // Arguments are read at OR level, so conditions may be passed as arguments.
        args.add(parseOr(reader, context));
      } while (reader.peek().isKeyword(","));
    }
    reader.expect(")");
    // The plain call is built first and supplies the alias reused by the window and DISTINCT
    // variants.
    FunctionColumn f = new FunctionColumn(name, args);
    // A window function: OVER name, or OVER (window specification).
    if (!distinct && reader.peek().isKeyword("OVER")) {
      reader.next();
      if (reader.peek().type != TokenType.Open)
        return new WindowFunctionColumn(name, f.getAlias(), args, false, null, parseName(reader, context));
      return new WindowFunctionColumn(name, f.getAlias(), args, false, parseWindow(reader, context, null), null);
    }
    // DISTINCT calls are rebuilt with the distinct flag; all other calls are returned as built.
    return distinct ? new FunctionColumn(name, f.getAlias(), args, false, null, true) : f;
  }

  /**
   * "([PARTITION BY expression, ...] [ORDER BY item, ...] [frame])"; the frame (ROWS, RANGE or
   * GROUPS ...) is kept as written. The name is that of a window of the WINDOW list, else null.
   */
  private static OverClause parseWindow(TokenReader reader, ConnectionContext context, String name) throws Exception
  {
    reader.expect("(");
    ItemList<Expression> partitionBy = new ItemList<Expression>();
    // PARTITION BY items are additive expressions separated by commas.
    if (reader.peek().isKeyword("PARTITION")) {
      reader.next();
      reader.expect("BY");
      do {
        if (!partitionBy.isEmpty())
          reader.next();
        partitionBy.add(parseAdditive(reader, context));
      } while (reader.peek().isKeyword(","));
    }
    // parseOrderBy consumes ORDER itself, so only a peek is done here.
    ItemList<OrderByItem> orderBy = reader.peek().isKeyword("ORDER") ? parseOrderBy(reader, context) : new ItemList<OrderByItem>();
    String frame = null;
    Token token = reader.peek();
    if (token.isKeyword("ROWS") || token.isKeyword("RANGE") || token.isKeyword("GROUPS")) {
      // The frame is copied up to the ")" that closes the specification; the depth count keeps
      // inner parentheses from ending it early, and the end of input is a syntax error.
      for (int depth = 0; depth > 0 || !reader.peek().isKeyword(")"); ) {
        Token t = reader.next();
        if (t.isEnd())
          throw syntaxError(reader, t);
        depth += t.type == TokenType.Open ? 1 : t.type == TokenType.Close ? -1 : 0;
      }
      // "ROWS BETWEEN 1 PRECEDING AND CURRENT ROW" is stored as that text, from the frame keyword
      // up to the closing parenthesis.
      frame = reader.getText().substring(token.position, reader.getPosition()).trim();
    }
    reader.expect(")");
    // The name is null for an inline OVER (...) and set for entries of the WINDOW list.
    return new OverClause(name, partitionBy.toArray(new Expression[partitionBy.size()]), orderBy.toArray(new OrderByItem[orderBy.size()]), frame);
  }

  private static boolean isSubquery(TokenReader reader) throws Exception
  {
    if (reader.peek().type != TokenType.Open)
      return false;
    // Lookahead: the position is saved, one token is read and the position is restored, so only
    // the answer changes. "((SELECT" answers false here; the outer parenthesis becomes a group and
    // the inner one the subquery.
    int start = reader.getPosition();
    reader.next();
    boolean select = reader.peek().isKeyword("SELECT") || reader.peek().isKeyword("WITH");
    reader.setPosition(start);
    return select;
  }

  /**
   * "DATE '...'": a string after the current token.
   */
  private static boolean isLiteral(TokenReader reader) throws Exception
  {
    // Same save-and-restore lookahead, checking that a string follows the current token.
    int start = reader.getPosition();
    reader.next();
    boolean literal = reader.peek().type == TokenType.String;
    reader.setPosition(start);
    return literal;
  }

  /**
   * "(VALUES ...": a table of literal rows.
   */
  private static boolean isValues(TokenReader reader) throws Exception
  {
    // Only the token after the current one is checked, so callers must stand on "(".
    int start = reader.getPosition();
    reader.next();
    boolean values = reader.peek().isKeyword("VALUES");
    reader.setPosition(start);
    return values;
  }

  /**
   * "(SELECT ...)".
   */
  private static SelectStatement parseSubquery(TokenReader reader, ConnectionContext context) throws Exception
  {
    reader.expect("(");
    SelectStatement select = parseSelect(reader, context);
    reader.expect(")");
    return select;
  }

  // --- SELECT --------------------------------------------------------

  /**
   * A SELECT, with UNION / EXCEPT / INTERSECT, ORDER BY, LIMIT and OFFSET.
   */
  public static SelectStatement parseSelect(TokenReader reader, ConnectionContext context) throws Exception
  {
    context = orGeneric(context);
    // Set operations chain from the left with equal precedence: "A UNION B INTERSECT C" gives (A
    // UNION B) INTERSECT C.
    SelectStatement select = parseQueryTerm(reader, context);
    while (true) {
      Token token = reader.peek();
      SetOperator op;
      if (token.isKeyword("UNION")) {
        reader.next();
        op = SetOperator.UNION;
        // UNION ALL keeps duplicates; plain UNION and UNION DISTINCT give the same operator.
        if (reader.peek().isKeyword("ALL")) {
          reader.next();
          op = SetOperator.UNION_ALL;
        } else if (reader.peek().isKeyword("DISTINCT"))
          reader.next();
      } else if (token.isKeyword("EXCEPT") || token.isKeyword("MINUS")) {
        reader.next();
        op = SetOperator.EXCEPT;
      } else if (token.isKeyword("INTERSECT")) {
        reader.next();
        op = SetOperator.INTERSECT;
      } else
        break;
      select = new SetOperationStatement(select, op, parseQueryTerm(reader, context));
    }
    // ORDER BY, LIMIT and OFFSET after the chain apply to the outermost statement, which is the
    // set operation when there is one.
    if (reader.peek().isKeyword("ORDER"))
      select.setOrderBy(parseOrderBy(reader, context));
    if (reader.peek().isKeyword("LIMIT")) {
      reader.next();
      select.setLimit(parseAdditive(reader, context));
      // "LIMIT 10, 5" moves the first value to the offset: offset 10, limit 5.
      if (reader.peek().isKeyword(",")) {
        reader.next();
        select.setOffset(select.getLimit());
        select.setLimit(parseAdditive(reader, context));
      }
    }
    // OFFSET replaces an offset taken from "LIMIT a, b"; ROW or ROWS after it is optional.
    if (reader.peek().isKeyword("OFFSET")) {
      reader.next();
      select.setOffset(parseAdditive(reader, context));
      if (reader.peek().isKeyword("ROW") || reader.peek().isKeyword("ROWS"))
        reader.next();
    }
    if (reader.peek().isKeyword("FETCH")) {
      reader.next();
      // The word after FETCH (FIRST or NEXT) is skipped unchecked. The value replaces any limit,
      // so "OFFSET 5 ROWS FETCH NEXT 10 ROWS ONLY" gives offset 5 and limit 10.
      reader.next();
      select.setLimit(parseAdditive(reader, context));
      if (reader.peek().isKeyword("ROW") || reader.peek().isKeyword("ROWS"))
        reader.next();
      reader.expect("ONLY");
    }
    return select;
  }

  /**
   * "ORDER BY expression [ASC | DESC] [NULLS FIRST | LAST], ...".
   */
  private static ItemList<OrderByItem> parseOrderBy(TokenReader reader, ConnectionContext context) throws Exception
  {
    // Callers only peeked at ORDER, so it is consumed here before BY.
    reader.next();
    reader.expect("BY");
    ItemList<OrderByItem> order = new ItemList<OrderByItem>();
    do {
      if (!order.isEmpty())
        reader.next();
      Expression e = parseAdditive(reader, context);
      String direction = null;
      String nulls = null;
      // Direction stays null when absent; after NULLS the next token is taken unchecked as FIRST
      // or LAST, upper-cased.
      if (reader.peek().isKeyword("ASC") || reader.peek().isKeyword("DESC"))
        direction = reader.next().text.toUpperCase();
      if (reader.peek().isKeyword("NULLS")) {
        reader.next();
        nulls = reader.next().text.toUpperCase();
      }
      order.add(new OrderByItem(e, direction, nulls, null));
    } while (reader.peek().isKeyword(","));
    return order;
  }

  private static SelectStatement parseQueryTerm(TokenReader reader, ConnectionContext context) throws Exception
  {
    // A parenthesized term is a full SELECT with its own set operations and ORDER BY, as in
    // "(SELECT ...) UNION (SELECT ...)".
    if (reader.peek().type == TokenType.Open) {
      reader.next();
      SelectStatement inner = parseSelect(reader, context);
      reader.expect(")");
      return inner;
    }
    reader.expect("SELECT");
    // The scope is the statement being built and returned; every clause below is stored on it.
    ScopeContext scope = new ScopeContext(context);
    if (reader.peek().isKeyword("DISTINCT")) {
      reader.next();
      scope.setDistinct(true);
    } else if (reader.peek().isKeyword("ALL"))
      reader.next();
    // TOP takes one operand, so an expression after it must be parenthesized.
    if (reader.peek().isKeyword("TOP")) {
      reader.next();
      scope.setLimit(parseOperand(reader, context));
    }
    // The scope is passed so the select list finds the context through contextOf.
    scope.setColumns(parseSelectList(reader, scope));
    if (reader.peek().isKeyword("FROM")) {
      reader.next();
      do {
        // The scope's table list decides whether a comma is skipped; each FROM item adds one entry
        // together with its joins.
        if (!scope.getTables().isEmpty())
          reader.next();
        parseTable(context, scope, reader);
      } while (reader.peek().isKeyword(","));
    }
    if (reader.peek().isKeyword("WHERE")) {
      reader.next();
      scope.setWhere(parseCondition(reader, context));
    }
    if (reader.peek().isKeyword("GROUP")) {
      reader.next();
      reader.expect("BY");
      ItemList<Expression> groupBy = new ItemList<Expression>();
      do {
        if (!groupBy.isEmpty())
          reader.next();
        groupBy.add(parseAdditive(reader, context));
      } while (reader.peek().isKeyword(","));
      // GROUP BY items are additive expressions; the second argument is passed as null.
      scope.setGroupBy(groupBy, null);
    }
    if (reader.peek().isKeyword("HAVING")) {
      reader.next();
      scope.setHaving(parseCondition(reader, context));
    }
    // WINDOW name AS (specification), ...: the windows that OVER name refers to.
    if (reader.peek().isKeyword("WINDOW")) {
      // Each pass consumes WINDOW or the comma before the next definition.
      do {
        reader.next();
        String name = parseName(reader, context);
        reader.expect("AS");
        scope.getWindowList().add(parseWindow(reader, context, name));
      } while (reader.peek().isKeyword(","));
    }
    return scope;
  }

  /**
   * The select list: "*", "t.*" or "expression [[AS] alias]", separated by commas.
   */
  public static ItemList<ColumnReferenceItem> parseSelectList(TokenReader reader, ScopeContext scope) throws Exception
  {
    ConnectionContext context = contextOf(scope);
    ItemList<ColumnReferenceItem> items = new ItemList<ColumnReferenceItem>();
    do {
      if (!items.isEmpty())
        reader.next();
      Token start = reader.peek();
      // Items are read at OR level; toItem then decides which expression kinds are accepted.
      Expression e = parseOr(reader, context);
      String alias = parseAlias(reader, context);
      // The item's first token is kept so errors point at where the item starts.
      items.add(toItem(reader, e, alias, start));
    } while (reader.peek().isKeyword(","));
    return items;
  }

  private static ColumnReferenceItem toItem(TokenReader reader, Expression e, String alias, Token start) throws Exception
  {
    // Only an unaliased wildcard is returned as it is.
    if (e instanceof WildcardExpression && alias == null)
      return (WildcardExpression) e;
    if (e instanceof ColumnExpression) {
      ColumnExpression c = (ColumnExpression) e;
      // The column is rebuilt with the alias, null when none was written.
      return new ColumnExpression(c.getTable(), c.getName(), alias);
    }
    if (e instanceof FunctionColumn) {
      FunctionColumn f = (FunctionColumn) e;
      // Function items are rebuilt only when aliased; the true flag matches the alias != null flag
      // the other branches pass.
      if (alias == null)
        return f;
      if (f instanceof WindowFunctionColumn)
        return new WindowFunctionColumn(f.getName(), alias, f.getArguments(), true, f.getBinding(), ((WindowFunctionColumn) f).getWindow());
      return new FunctionColumn(f.getName(), alias, f.getArguments(), true, null, f.getDistinct());
    }
    // Literals, arithmetic and scalar subqueries each get their own item type carrying the alias.
    if (e instanceof BoundValue)
      return new LiteralExpression(alias, (BoundValue) e);
    if (e instanceof BinaryExpression)
      return new WrappedExpression(alias, (BinaryExpression) e, alias != null);
    if (e instanceof SubqueryExpression)
      return new AliasedExpression(alias, alias != null, (SubqueryExpression) e);
    // Any other expression kind reaching here is rejected at the item's start position.
    throw reader.createError(MessageFormatter.format("This kind of select item is not supported, at position {0}.", start.position));
  }

  private static String parseAlias(TokenReader reader, ConnectionContext context) throws Exception
  {
    Token token = reader.peek();
    // After AS, a string token's text or a name is the alias.
    if (token.isKeyword("AS")) {
      reader.next();
      token = reader.peek();
      if (token.type == TokenType.String) {
        reader.next();
        return token.text;
      }
      return parseName(reader, context);
    }
    // Without AS, an identifier is an alias only if quoted or not reserved: in "SELECT a b FROM t"
    // b is the alias, while FROM in "SELECT a FROM t" is not.
    if (token.type == TokenType.Identifier && (token.quoted || !RESERVED.contains(token.text.toUpperCase())))
      return parseName(reader, context);
    return null;
  }

  /**
   * One item of a FROM list with the joins that follow it, added to the scope's tables:
   * "name [[AS] alias]", "function(arguments) [[AS] alias]", "(SELECT ...) [AS] alias" or
   * "(VALUES (row), ...) [AS] alias [(columns)]", then [INNER | LEFT [SEMI | ANTI] | RIGHT | FULL
   * [OUTER] | CROSS] JOIN item [ON condition] ... and CROSS APPLY entries of the table before them.
   */
  public static void parseTable(ConnectionContext context, ScopeContext scope, TokenReader reader) throws Exception
  {
    // Public entry point, so a null context falls back to GENERIC before use.
    context = orGeneric(context);
    TableReference first = parseTablePrimary(context, scope, reader);
    // Each join is collected as [type, table, condition] and folded into a chain after the loop.
    List<Object[]> joins = new ArrayList<Object[]>();
    while (true) {
      Token token = reader.peek();
      JoinType type;
      // Bare JOIN and INNER JOIN both give INNER.
      if (token.isKeyword("JOIN") || token.isKeyword("INNER"))
        type = JoinType.INNER;
      else if (token.isKeyword("LEFT"))
        type = JoinType.LEFT;
      else if (token.isKeyword("RIGHT"))
        type = JoinType.RIGHT;
      else if (token.isKeyword("FULL"))
        type = JoinType.FULL;
      else if (token.isKeyword("CROSS"))
        type = JoinType.CROSS;
      else
        break;
      // Unless the word is JOIN itself it is consumed here; SEMI or ANTI may follow LEFT, and
      // OUTER is skipped after any of these words.
      if (!token.isKeyword("JOIN")) {
        reader.next();
        if (type == JoinType.LEFT && (reader.peek().isKeyword("SEMI") || reader.peek().isKeyword("ANTI")))
          type = reader.next().isKeyword("SEMI") ? JoinType.LEFT_SEMI : JoinType.LEFT_ANTI;
        else if (reader.peek().isKeyword("OUTER"))
          reader.next();
      }
      // CROSS APPLY attaches to the table read most recently, the first one or the last joined, at
      // the end of its chain; it adds no join. "t CROSS APPLY f(x) a CROSS APPLY g(y) b" gives t
      // the chain f then g.
      if (type == JoinType.CROSS && reader.peek().isKeyword("APPLY")) {
        reader.next();
        CrossApplyEntry apply = parseApply(reader, context);
        if (joins.isEmpty())
          first = rebuild(first, null, append(first.getCrossApply(), apply));
        else {
          TableReference last = (TableReference) joins.get(joins.size() - 1)[1];
          joins.get(joins.size() - 1)[1] = rebuild(last, null, append(last.getCrossApply(), apply));
        }
        continue;
      }
      // After the type words, JOIN is required.
      reader.expect("JOIN");
      TableReference table = parseTablePrimary(context, scope, reader);
      Condition on = null;
      // Every join but CROSS needs an ON condition; a CROSS JOIN keeps a null condition.
      if (type != JoinType.CROSS) {
        reader.expect("ON");
        on = parseCondition(reader, context);
      }
      joins.add(new Object[] { type, table, on });
    }
    JoinClause join = null;
    // Folding from the last entry gives each joined table the join that follows it: "a JOIN b ON p
    // LEFT JOIN c ON q" becomes a joined INNER to b on p, with b joined LEFT to c on q, the chain
    // SqlHelper.getJoinedTables walks.
    for (int i = joins.size() - 1; i >= 0; i--) {
      Object[] entry = joins.get(i);
      JoinType type = (JoinType) entry[0];
      TableReference table = join == null ? (TableReference) entry[1] : withJoin((TableReference) entry[1], join);
      // The first flag is set for LEFT, RIGHT and FULL, the second for RIGHT only.
      join = new JoinClause(type, table, (Condition) entry[2], type == JoinType.LEFT || type == JoinType.RIGHT || type == JoinType.FULL,
          type == JoinType.RIGHT);
    }
    // One entry per FROM item, holding the whole join chain.
    scope.getTables().add(join == null ? first : withJoin(first, join));
  }

  /**
   * A copy of the table followed by the join.
   */
  private static TableReference withJoin(TableReference owner, JoinClause join)
  {
    // Keeps the table's CROSS APPLY chain and sets the join.
    return rebuild(owner, join, owner.getCrossApply());
  }

  /**
   * A copy of the table with the join and the CROSS APPLY chain given.
   */
  private static TableReference rebuild(TableReference owner, JoinClause join, CrossApplyEntry apply)
  {
    // The table is built anew from its parts; only the join and the CROSS APPLY chain are
    // replaced, and every other field listed is carried over.
    return TableReference.builder(owner.getCatalog(), owner.getSchema(), owner.getName()).withAlias(owner.getAlias())
        .withSubquery(owner.getSubquery()).withNestedJoin(owner.getNestedJoin()).withOptions(owner.getOptions())
        .withCrossApply(apply).withPivot(owner.getPivot()).withTableFunction(owner.getTableFunction())
        .withJoin(join).build();
  }

  private static CrossApplyEntry append(CrossApplyEntry chain, CrossApplyEntry apply)
  {
    // The chain is copied entry by entry with the new entry put last: f then g plus h gives new f
    // and g entries, with h after g.
    return chain == null ? apply : new CrossApplyEntry(chain.getFunction(), chain.getAlias(), chain.getColumns(), append(chain.getNext(), apply));
  }

  /**
   * One CROSS APPLY entry: function(arguments) [WITH (column definitions)] [[AS] alias].
   */
  private static CrossApplyEntry parseApply(TokenReader reader, ConnectionContext context) throws Exception
  {
    // The qualified name is followed by a required argument list, read by parseFunction.
    FunctionColumn function = (FunctionColumn) parseFunction(reader, context, parseQualifiedName(reader, context).getFullName());
    ItemList<ColumnDefinition> columns = new ItemList<ColumnDefinition>();
    // WITH gives the column definitions the function yields.
    if (reader.peek().isKeyword("WITH")) {
      reader.next();
      parseColumnDefinitions(reader, columns, context);
    }
    // The alias is optional, and the new entry has nothing after it yet.
    return new CrossApplyEntry(function, parseAlias(reader, context), columns, null);
  }

  /**
   * One row of a VALUES list: "(a, b, ...)".
   */
  public static List<Expression> parseValuesRow(TokenReader reader, ConnectionContext context) throws Exception
  {
    reader.expect("(");
    List<Expression> row = new ArrayList<Expression>();
    do {
      if (!row.isEmpty())
        reader.next();
      // DEFAULT, the column's default, is the keyword the source reads.
      row.add(reader.peek().isKeyword("DEFAULT") ? new Keyword(reader.next().text) : parseAdditive(reader, context));
    } while (reader.peek().isKeyword(","));
    reader.expect(")");
    return row;
  }

  private static TableReference parseTablePrimary(ConnectionContext context, ScopeContext scope, TokenReader reader) throws Exception
  {
    TableReference table;
    // "(VALUES" is tested before the subquery check, which would not match it anyway.
    if (reader.peek().type == TokenType.Open && isValues(reader)) {
      reader.next();
      reader.expect("VALUES");
      ItemList<Expression> rows = new ItemList<Expression>();
      do {
        if (!rows.isEmpty())
          reader.next();
        List<Expression> row = parseValuesRow(reader, context);
        // Single-value rows are stored as the value and longer rows as a ListExpression: "(VALUES
        // (1), (2, 3))" gives 1 and the list (2, 3).
        rows.add(row.size() == 1 ? row.get(0) : new ListExpression(row.toArray(new Expression[row.size()])));
      } while (reader.peek().isKeyword(","));
      reader.expect(")");
      String alias = parseAlias(reader, context);
      ItemList<ColumnReferenceItem> columns = new ItemList<ColumnReferenceItem>();
      if (reader.peek().type == TokenType.Open) {
        reader.next();
        // The null statement makes these column names resolve through the GENERIC context, not
        // through the context passed in.
        columns = parseColumnReferences(reader, null);
        reader.expect(")");
      }
      table = TableReference.builder(alias).withAlias(alias).withSubquery(new ValuesDerivedTable(null, alias, rows, columns)).build();
    } else if (isSubquery(reader)) {
      SelectStatement sub = parseSubquery(reader, context);
      // A derived table takes an optional alias after the closing parenthesis.
      String alias = parseAlias(reader, context);
      table = TableReference.builder(alias).withSubquery(sub).withAlias(alias).build();
    } else {
      TableReference name = parseQualifiedName(reader, context);
      FunctionColumn function = null;
      // A parenthesis after the name makes a table function such as "f(1) x".
      if (reader.peek().type == TokenType.Open)
        function = (FunctionColumn) parseFunction(reader, context, name.getFullName());
      String alias = parseAlias(reader, context);
      // Without an alias the table is aliased by its own name.
      table = TableReference.builder(name.getCatalog(), name.getSchema(), name.getName())
          .withAlias(alias == null ? name.getName() : alias).withTableFunction(function).build();
    }
    if (reader.peek().isKeyword("PIVOT") || reader.peek().isKeyword("UNPIVOT"))
      table = context.parseTableReference(table, scope, reader);
    return table;
  }
}
