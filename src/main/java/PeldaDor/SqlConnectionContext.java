/*
 * Connection context that supplies a SqlStatementFactory and builds statement handlers from itself
 * and the session handle set most recently, which is null until setConnectionHandle is called.
 */
package PeldaDor;

public class SqlConnectionContext extends DriverConnectionBase {
    
    private Session connectionHandle;

    public SqlConnectionContext(String connectionString) {
        super(connectionString);
    }
    
    public void setConnectionHandle(Session connectionHandle) {
        this.connectionHandle = connectionHandle;
    }

    @Override
    public StatementFactory createStatementFactory() {
        return new SqlStatementFactory();
    }

    @Override
    public Session createStatementHandler() {
        return new StatementHandler(this, connectionHandle);
    }
}
