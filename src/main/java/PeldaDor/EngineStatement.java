/*
 * Gives the execution model a statement handle with the connection and context it was built with,
 * its own properties, and a numeric id. It never reports itself as pass-through.
 */
package PeldaDor;

/**
 * A statement the execution model makes itself when its data model makes none.
 */
public class EngineStatement implements PreparedStatementHandle
{
    private static int idCounter = 0;

    private final DriverConnectionBase connection;
    private final StatementContext context;
    private final StatementProperties properties = new StatementProperties();
    private final int id;

    public EngineStatement(DriverConnectionBase connection, StatementContext context)
    {
        this.connection = connection;
        this.context = context;
        synchronized (EngineStatement.class)
        {
            // The counter is static, so the lock is on the class, not the instance; concurrent
            // constructors each get a distinct id, the first being 1.
            this.id = ++idCounter;
        }
    }

    public StatementContext getContext()
    {
        return context;
    }

    public StatementProperties getProperties()
    {
        return properties;
    }

    /**
     * Returns the int id boxed as an Integer.
     */
    public Object getId()
    {
        return id;
    }

    public boolean isPassThrough()
    {
        return false;
    }

    public DriverConnection getConnection()
    {
        return connection;
    }
}
