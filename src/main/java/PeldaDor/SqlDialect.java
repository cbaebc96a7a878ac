package PeldaDor;

import java.sql.SQLException;
import java.util.List;

/**
 * A database's dialect as the driver knows it: its JDBC driver class, how it quotes names, what it
 * supports, its ConnectionContext (how statements are parsed and written for it) and the SQL it
 * needs for MERGE and values.
 */
public abstract class SqlDialect
{
  public abstract ConnectionContext getContext();

  public abstract String getDriverClassName();

  /**
   * The String.format pattern of a quoted name, such as "\"%s\"".
   */
  public abstract String getIdentifierFormat();

  public abstract SqlDialect createInstance();

  public abstract boolean supportsMerge();

  public abstract boolean supportsBooleanType();

  public abstract boolean supportsLimitClause();

  /**
   * The statement as this database's SQL.
   */
  public abstract String toSql(StatementWrapper statement) throws Exception;

  public abstract String getVersion() throws Exception;

  /**
   * MERGE of the source table into the destination: key columns match, the others are updated.
   */
  public abstract String buildMergeQuery(String destTableName, String sourceTableName, List<String> columns, int[] keyColumnIndexes) throws Exception;

  /**
   * The value as this database takes it for the java.sql.Types type.
   */
  public abstract Object convertValue(Object value, int type) throws SQLException;

  /**
   * The options the formatter writes this dialect's SQL with: the dialect itself, whose
   * capabilities it asks.
   */
  public Object getFormatOptions()
  {
    return this;
  }

  public String quoteIdentifier(String name)
  {
    return String.format(getIdentifierFormat(), name);
  }
}
