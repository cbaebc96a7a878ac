package PeldaDor;

/**
 * A data model that statements run on: it prepares a statement into a handle and executes the
 * handle with parameter values, and answers the catalog and transaction calls of its source.
 * The execution model is a Session over another Session, down to the source database; a
 * session that does not answer a catalog or transaction call itself hands it to the one below.
 */
public interface Session
{
  PreparedStatementHandle prepare(StatementContext context) throws Exception;

  ExecResult execute(PreparedStatementHandle statement, BindParams params, int flags) throws Exception;

  /**
   * The session below this one; null for a session that reaches its source itself.
   */
  Session getDataModel() throws Exception;

  default TableInfo[] getTables(String catalog, String schema, String table, String[] types) throws Exception
  {
    return getDataModel().getTables(catalog, schema, table, types);
  }

  default ColumnDescriptor[] getColumns(String catalog, String schema, String table, String column) throws Exception
  {
    return getDataModel().getColumns(catalog, schema, table, column);
  }

  default PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception
  {
    return getDataModel().getPrimaryKeys(catalog, schema, table);
  }

  default ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int foreignType) throws Exception
  {
    return getDataModel().getForeignKeys(catalog, schema, table, foreignType);
  }

  default IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception
  {
    return getDataModel().getIndexes(catalog, schema, table);
  }

  default ProcedureInfo[] getProcedures(String catalog, String schema, String procedure) throws Exception
  {
    return getDataModel().getProcedures(catalog, schema, procedure);
  }

  default ProcedureParameter[] getProcedureColumns(String catalog, String schema, String procedure) throws Exception
  {
    return getDataModel().getProcedureColumns(catalog, schema, procedure);
  }

  default ProcedureInfo[] getFunctions(String catalog, String schema, String function) throws Exception
  {
    return getDataModel().getFunctions(catalog, schema, function);
  }

  default ProcedureParameter[] getFunctionColumns(String catalog, String schema, String function) throws Exception
  {
    return getDataModel().getFunctionColumns(catalog, schema, function);
  }

  default SchemaInfo[] getSchemas() throws Exception
  {
    return getDataModel().getSchemas();
  }

  default TypeInfo[] getTypeInfo(String nullableType) throws Exception
  {
    return getDataModel().getTypeInfo(nullableType);
  }

  default void resetMetaData() throws Exception
  {
    getDataModel().resetMetaData();
  }

  default StatementMetaInfo getMetaInfo(PreparedStatementHandle statement) throws Exception
  {
    return getDataModel().getMetaInfo(statement);
  }

  default boolean getAutoCommit() throws Exception
  {
    return getDataModel().getAutoCommit();
  }

  default void setAutoCommit(boolean enabled) throws Exception
  {
    getDataModel().setAutoCommit(enabled);
  }

  default void beginTransaction() throws Exception
  {
    getDataModel().beginTransaction();
  }

  default void commitTransaction() throws Exception
  {
    getDataModel().commitTransaction();
  }

  default void rollbackTransaction() throws Exception
  {
    getDataModel().rollbackTransaction();
  }

  default void setIsolationLevel(int level) throws Exception
  {
    getDataModel().setIsolationLevel(level);
  }

  default void applyTransactionFlag(PreparedStatementHandle statement) throws Exception
  {
    getDataModel().applyTransactionFlag(statement);
  }

  default void closeDataModel() throws Exception
  {
    getDataModel().closeDataModel();
  }

  default void flushDataModel() throws Exception
  {
    getDataModel().flushDataModel();
  }
}
