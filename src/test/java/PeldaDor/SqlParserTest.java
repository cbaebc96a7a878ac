/*
 * Tests that StatementWrapper turns SQL text into the expected statement tree, and that
 * ExpressionFormatter writes the tree back in a normalized form. The formatter adds AS before
 * aliases, writes BETWEEN and IS NOT NULL as comparisons under NOT, and writes LIMIT as FETCH
 * FIRST. The cases cover SELECT clauses, set operations, DML, several statements in one string,
 * syntax errors with their positions, dialect-specific names, DDL and MERGE. parseStatements takes
 * a dialect, or null as several cases pass, and create(dialect) picks how the formatter writes
 * names.
 */
package PeldaDor;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The SQL parser (StatementWrapper.parseStatements on the TokenReader tokenizer) and the
 * ExpressionFormatter that writes the trees back.
 */
class SqlParserTest
{
  /**
   * Parses one statement and formats it with the default formatter, so callers compare against the
   * normalized text rather than the input.
   */
  private static String roundTrip(String sql) throws Exception
  {
    StatementWrapper w = StatementWrapper.parse(sql);
    return ExpressionFormatter.getInstance().formatStatement(w.getStatement());
  }

  @Test
  void selectClausesParseIntoTheTreeAndFormatBack() throws Exception
  {
    // In the expected text, BETWEEN ? AND 60 becomes a pair of >= and <= comparisons, NOT ... IN
    // and IS NOT NULL become NOT around a parenthesized test, and the implicit alias total gains
    // AS.
    String sql = "SELECT DISTINCT p.id, p.name AS n, COUNT(*), SUM(o.total) total FROM people p "
        + "INNER JOIN orders o ON o.person_id = p.id LEFT OUTER JOIN notes ON notes.id = p.id, extra "
        + "WHERE (p.age BETWEEN ? AND 60 OR p.name LIKE 'A%') AND NOT p.id IN (1, 2) AND o.x IS NOT NULL "
        + "GROUP BY p.id, p.name HAVING COUNT(*) > 1 ORDER BY n DESC, 1 OFFSET 5 ROWS FETCH FIRST 10 ROWS ONLY";
    StatementWrapper w = StatementWrapper.parse(sql);
    ScopeContext s = (ScopeContext) w.getSelect();
    assertTrue(s.isDistinct());
    assertEquals(4, s.getColumns().size());
    assertEquals("n", s.getColumns().get(1).getAlias());
    // getTables counts people and the comma-joined extra. The two JOINs are kept apart in
    // getJoins, where index 1 is the LEFT OUTER join to notes.
    assertEquals(2, s.getTables().size());
    assertEquals("p", s.getTable().getAlias());
    assertEquals(2, s.getJoins().size());
    assertEquals(JoinType.LEFT, s.getJoins().get(1).getJoinType());
    assertEquals("notes", s.getJoins().get(1).getTable().getName());
    assertEquals(10, s.getLimitCount());
    assertEquals("SELECT DISTINCT p.id, p.name AS n, COUNT(*), SUM(o.total) AS total FROM people AS p "
        + "INNER JOIN orders AS o ON o.person_id = p.id LEFT OUTER JOIN notes ON notes.id = p.id, extra "
        + "WHERE ((p.age >= ? AND p.age <= 60) OR p.name LIKE 'A%') AND NOT (p.id IN (1, 2)) AND NOT (o.x IS NULL) "
        + "GROUP BY p.id, p.name HAVING COUNT(*) > 1 ORDER BY n DESC, 1 OFFSET 5 ROWS FETCH FIRST 10 ROWS ONLY",
        ExpressionFormatter.getInstance().formatStatement(s));
  }

  @Test
  void wildcardsSubqueriesUnionAndLimit() throws Exception
  {
    // Lower-case keywords come back upper-case. The doubled quote in 'it''s' is kept, the derived
    // table gains AS, and LIMIT 3 is written as FETCH FIRST 3 ROWS ONLY.
    assertEquals("SELECT t.*, x FROM (SELECT * FROM a) AS t WHERE x IN (SELECT y FROM b) "
        + "UNION ALL SELECT 1, 'it''s' FROM c WHERE EXISTS (SELECT * FROM d) FETCH FIRST 3 ROWS ONLY",
        roundTrip("select t.*, x from (select * from a) t where x in (select y from b) "
            + "union all select 1, 'it''s' from c where exists (select * from d) limit 3"));
    // A UNION parses into a compound SetOperationStatement that records its operator.
    SelectStatement u = StatementWrapper.parse("SELECT a FROM t UNION SELECT b FROM u").getSelect();
    assertTrue(u.isCompound());
    assertEquals(SetOperator.UNION, ((SetOperationStatement) u).getOperator());
  }

  @Test
  void insertUpdateDeleteAndSeveralStatements() throws Exception
  {
    // The text splits at semicolons into four statements. The INSERT has one bound value, for its
    // single '?'. getSql gives each statement's own text without the separator. SET is not parsed:
    // it becomes an UnparsedStatement named by its first keyword.
    StatementWrapper[] all = StatementWrapper.parseStatements(
        "INSERT INTO t (a, b) VALUES (?, 'x'), (2, NULL); UPDATE t SET a = a + 1, b = ? WHERE a = 1;"
            + " DELETE FROM t WHERE b IS NULL; SET x = 1", null);
    assertEquals(4, all.length);
    assertEquals(1, all[0].getInsert().getBoundValues().size());
    assertEquals("INSERT INTO t (a, b) VALUES (?, 'x'), (2, NULL)", all[0].getSql());
    assertEquals("UPDATE t SET a = a + 1, b = ? WHERE a = 1",
        ExpressionFormatter.getInstance().formatStatement(all[1].getUpdate()));
    assertEquals("DELETE FROM t WHERE b IS NULL", ExpressionFormatter.getInstance().formatStatement(all[2].getDelete()));
    assertTrue(all[3].getStatement() instanceof UnparsedStatement);
    assertEquals("SET", all[3].getName());
    assertEquals("SET x = 1", all[3].getSql());
  }

  @Test
  void syntaxErrorIsTheParsersErrorWithItsPosition() throws Exception
  {
    // parseStatements stores the error in getParseError instead of throwing, while parse throws.
    // Positions are 0-based character offsets. "SELECT a FROM t WHERE" is 21 characters long, so
    // 21 is the end of the text. 'FROM' starts at 10, and the open quote after "SELECT " sits at
    // 7. "INSERT INTO t VALUES (1" ends at 23, where ) was expected.
    StatementWrapper w = StatementWrapper.parseStatements("SELECT a FROM t WHERE", null)[0];
    assertTrue(w.getParseError() instanceof FunctionException);
    assertEquals("Syntax error near the end of the statement at position 21.", w.getParseError().getMessage());
    Exception e = assertThrows(FunctionException.class, () -> StatementWrapper.parse("SELECT a, FROM t"));
    assertEquals("Syntax error near 'FROM' at position 10.", e.getMessage());
    e = assertThrows(FunctionException.class, () -> StatementWrapper.parse("SELECT 'abc FROM t"));
    assertEquals("Unterminated string literal at position 7.", e.getMessage());
    e = assertThrows(FunctionException.class, () -> StatementWrapper.parse("INSERT INTO t VALUES (1"));
    assertEquals("Expected ) but found end of statement at position 23.", e.getMessage());
  }

  @Test
  void dialectsWriteNamesAndFunctionsTheirOwnWay() throws Exception
  {
    // The same tree is written with double-quoted identifiers by the PostgreSqlDialect formatter
    // and with bare names by the default one. Quoting is therefore decided when formatting, not
    // when parsing.
    Statement s = StatementWrapper.parseStatements("SELECT -a FROM s.t x WHERE b = 1", new PostgreSqlDialect())[0].getStatement();
    assertEquals("SELECT -\"a\" FROM \"s\".\"t\" AS \"x\" WHERE \"b\" = 1",
        ExpressionFormatter.create(new PostgreSqlDialect()).formatStatement(s));
    assertEquals("SELECT -a FROM s.t AS x WHERE b = 1", ExpressionFormatter.getInstance().formatStatement(s));
    // Under OracleDialect, a bare SYSDATE parses as a FunctionColumn with no parentheses.
    Statement o = StatementWrapper.parseStatements("SELECT SYSDATE FROM t x", new OracleDialect())[0].getStatement();
    assertEquals("SYSDATE", ((FunctionColumn) o.getColumns().get(0)).getName());
    assertTrue(ExpressionFormatter.create(new OracleDialect()).formatStatement(o).startsWith("SELECT SYSDATE FROM "));
  }

  @Test
  void ddlParseNodesOfTheDialects() throws Exception
  {
    // The table-level IF EXISTS is kept in the tree. typeName holds the bare VARCHAR without its
    // length. The formatter writes ADD with no COLUMN keyword.
    AlterTableStatement a = StatementWrapper.parse("ALTER TABLE IF EXISTS s.t ADD COLUMN IF NOT EXISTS c VARCHAR(20) NOT NULL DEFAULT 'x'").getAlterTable();
    assertTrue(a.isIfExists());
    AddColumnAction add = (AddColumnAction) a.getAction();
    assertTrue(add.isIfExists());
    assertEquals("VARCHAR", add.getColumns().get(0).typeName);
    assertEquals("ALTER TABLE IF EXISTS s.t ADD c VARCHAR(20) NOT NULL DEFAULT 'x'", ExpressionFormatter.getInstance().formatStatement(a));
    // A parenthesized column list after DROP COLUMN still yields a DropColumnAction. An unknown
    // action keyword is reported by name.
    assertTrue(StatementWrapper.parse("ALTER TABLE t DROP COLUMN (a, b)").getAlterTable().getAction() instanceof DropColumnAction);
    assertEquals("ALTER TABLE t ADD CONSTRAINT pk PRIMARY KEY (a, b)",
        roundTrip("ALTER TABLE t ADD CONSTRAINT pk PRIMARY KEY (a, b)"));
    assertEquals("ALTER TABLE t RENAME COLUMN a TO b", roundTrip("ALTER TABLE t RENAME COLUMN a TO b"));
    Exception e = assertThrows(FunctionException.class, () -> StatementWrapper.parse("ALTER TABLE t FOO x"));
    assertEquals("Unrecognized keyword: FOO", e.getMessage());

    // PostgreSQL's ALTER COLUMN ... TYPE is written back as SET DATA TYPE. A SqlServerDialect
    // bracket name with an escaped ]] round-trips unchanged. Oracle's MODIFY (...) parses as an
    // AlterColumnAction, whose column keeps scale 2 from NUMBER(10,2).
    StatementWrapper pg = StatementWrapper.parseStatements("ALTER TABLE t ALTER COLUMN c TYPE numeric(10,2)", new PostgreSqlDialect())[0];
    assertEquals("ALTER TABLE \"t\" ALTER COLUMN \"c\" SET DATA TYPE numeric(10,2)",
        ExpressionFormatter.create(new PostgreSqlDialect()).formatStatement(pg.getStatement()));
    StatementWrapper ms = StatementWrapper.parseStatements("ALTER TABLE t DROP COLUMN [a]]b]", new SqlServerDialect())[0];
    assertEquals("ALTER TABLE t DROP COLUMN [a]]b]", ExpressionFormatter.create(new SqlServerDialect()).formatStatement(ms.getStatement()));
    StatementWrapper ora = StatementWrapper.parseStatements("ALTER TABLE t MODIFY (c NUMBER(10,2))", new OracleDialect())[0];
    assertEquals(2, ((AlterColumnAction) ora.getAlterTable().getAction()).getColumns().get(0).scale);

    // DROP USER parses as a DropStatement. COPY keeps the file name, and keeps its WITH options as
    // raw text including the leading space.
    assertTrue(StatementWrapper.parse("DROP USER IF EXISTS bob").getStatement() instanceof DropStatement);
    CopyStatement c = (CopyStatement) StatementWrapper.parseStatements("COPY t (a, b) FROM '/tmp/f.csv' WITH (FORMAT csv)", new PostgreSqlDialect())[0].getStatement();
    assertEquals("/tmp/f.csv", c.getFileName());
    assertEquals(" (FORMAT csv)", c.getOptions());
  }

  @Test
  void mergeParsesItsWhenClauses() throws Exception
  {
    // Each WHEN clause becomes one merge action. The formatter drops the t. qualifier from the SET
    // target.
    String sql = "MERGE INTO t USING s ON t.id = s.id WHEN MATCHED THEN UPDATE SET t.v = s.v "
        + "WHEN NOT MATCHED THEN INSERT (id, v) VALUES (s.id, s.v)";
    MergeStatement m = StatementWrapper.parse(sql).getMerge();
    assertEquals(2, m.getMergeActions().size());
    assertEquals("MERGE INTO t USING s ON t.id = s.id WHEN MATCHED THEN UPDATE SET v = s.v "
        + "WHEN NOT MATCHED THEN INSERT (id, v) VALUES (s.id, s.v)", ExpressionFormatter.getInstance().formatStatement(m));
    // The incomplete statement is 60 characters long, so the error points at its end.
    Exception e = assertThrows(FunctionException.class,
        () -> StatementWrapper.parse("MERGE INTO t USING s ON t.id = s.id WHEN MATCHED THEN INSERT"));
    assertEquals("Syntax error near [60]", e.getMessage());
  }
}
