/*
 * Gives the execution model one place to reach its data model. Apart from getDataSource, hasSource
 * and isSelectOnly, each method passes its call straight to the Session given at construction,
 * with arguments and results unchanged and exceptions passed through. The connection is read only
 * for the ReadOnly property.
 */
package PeldaDor;

/**
 * The execution model's access to its data model, the Session it pushes statements down to.
 */
public class DataModelAdapter
{
    /**
     * May be null; isSelectOnly then reports false without reading any property.
     */
    private final DriverConnectionBase connection;
    /**
     * May be null, as hasSource shows, yet every delegating method dereferences it, so a caller
     * that may hold no Session asks hasSource first.
     */
    private final Session dataSource;

    public DataModelAdapter(DriverConnectionBase connection, Session dataSource)
    {
        this.connection = connection;
        this.dataSource = dataSource;
    }

    public Session getDataSource()
    {
        return dataSource;
    }

    public boolean hasSource()
    {
        return dataSource != null;
    }

    /**
     * A read-only connection (ReadOnly property) runs nothing but SELECT.
     */
    public boolean isSelectOnly()
    {
        // Both a missing connection and an absent ReadOnly property give false, so only an
        // explicit setting limits the connection to SELECT.
        return connection != null && connection.getBooleanProperty("ReadOnly", false);
    }

    /**
     * The flags are passed on unread; their meaning belongs to the Session.
     */
    public ExecResult execute(PreparedStatementHandle stmt, BindParams params, int flags) throws Exception
    {
        return dataSource.execute(stmt, params, flags);
    }

    /**
     * Calls the Session's prepare; the handle it returns is what execute, getMetaInfo and
     * applyTransactionFlag take.
     */
    public PreparedStatementHandle createStatement(StatementContext context) throws Exception
    {
        return dataSource.prepare(context);
    }

    public StatementMetaInfo getMetaInfo(PreparedStatementHandle stmt) throws Exception
    {
        return dataSource.getMetaInfo(stmt);
    }

    public void applyTransactionFlag(PreparedStatementHandle stmt) throws Exception
    {
        dataSource.applyTransactionFlag(stmt);
    }

    public boolean getAutoCommit() throws Exception
    {
        return dataSource.getAutoCommit();
    }

    public void setAutoCommit(boolean enabled) throws Exception
    {
        dataSource.setAutoCommit(enabled);
    }

    /**
     * Begin, commit and rollback are forwarded in whatever order the caller uses; this class keeps
     * no transaction state of its own.
     */
    public void beginTransaction() throws Exception
    {
        dataSource.beginTransaction();
    }

    public void commitTransaction() throws Exception
    {
        dataSource.commitTransaction();
    }

    public void rollbackTransaction() throws Exception
    {
        dataSource.rollbackTransaction();
    }

    public void setIsolationLevel(int level) throws Exception
    {
        dataSource.setIsolationLevel(level);
    }

    /**
     * The metadata lookups forward their names, patterns and filters as given, and nothing is
     * cached here, so resetMetaData only matters to the Session.
     */
    public TableInfo[] getTables(String catalog, String schema, String table, String[] types) throws Exception
    {
        return dataSource.getTables(catalog, schema, table, types);
    }

    public ColumnDescriptor[] getColumns(String catalog, String schema, String table, String column) throws Exception
    {
        return dataSource.getColumns(catalog, schema, table, column);
    }

    public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception
    {
        return dataSource.getPrimaryKeys(catalog, schema, table);
    }

    public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int foreignType) throws Exception
    {
        return dataSource.getForeignKeys(catalog, schema, table, foreignType);
    }

    public IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception
    {
        return dataSource.getIndexes(catalog, schema, table);
    }

    public ProcedureInfo[] getProcedures(String catalog, String schema, String pattern) throws Exception
    {
        return dataSource.getProcedures(catalog, schema, pattern);
    }

    public ProcedureParameter[] getProcedureColumns(String catalog, String schema, String pattern) throws Exception
    {
        return dataSource.getProcedureColumns(catalog, schema, pattern);
    }

    public ProcedureInfo[] getFunctions(String catalog, String schema, String pattern) throws Exception
    {
        return dataSource.getFunctions(catalog, schema, pattern);
    }

    public ProcedureParameter[] getFunctionColumns(String catalog, String schema, String pattern) throws Exception
    {
        return dataSource.getFunctionColumns(catalog, schema, pattern);
    }

    public SchemaInfo[] getSchemas() throws Exception
    {
        return dataSource.getSchemas();
    }

    public TypeInfo[] getTypeInfo(String nullableType) throws Exception
    {
        return dataSource.getTypeInfo(nullableType);
    }

    public void resetMetaData() throws Exception
    {
        dataSource.resetMetaData();
    }

    /**
     * Closing or flushing leaves the adapter holding the same Session; the field is final and is
     * never replaced.
     */
    public void closeDataModel() throws Exception
    {
        dataSource.closeDataModel();
    }

    public void flushDataModel() throws Exception
    {
        dataSource.flushDataModel();
    }
}
