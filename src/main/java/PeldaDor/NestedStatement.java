package PeldaDor;

import java.util.Hashtable;

/**
 * A statement run on behalf of another one, such as a part of a decomposed query. It shares its
 * parent's connection and id, and can hold sources whose rows several of its parts read.
 */
public class NestedStatement implements PreparedStatementHandle
{
    private final PreparedStatementHandle parent;
    private final StatementContext context;
    private final BindParams parameters;
    private final StatementProperties properties = new StatementProperties();
    private final Hashtable<String, SharedSource> sharedSources = new Hashtable<String, SharedSource>();

    public NestedStatement(PreparedStatementHandle parent, StatementContext context, BindParams parameters)
    {
        this.parent = parent;
        this.context = context;
        this.parameters = parameters;
    }

    public PreparedStatementHandle getParent()
    {
        return parent;
    }

    public StatementContext getContext()
    {
        return context;
    }

    public BindParams getParameters()
    {
        return parameters;
    }

    public StatementProperties getProperties()
    {
        return properties;
    }

    public Object getId()
    {
        return parent.getId();
    }

    public boolean isPassThrough()
    {
        return parent.isPassThrough();
    }

    public DriverConnection getConnection()
    {
        return parent.getConnection();
    }

    /**
     * A simple statement skips evaluation and goes straight to decomposition; a nested
     * statement is never simple.
     */
    public boolean isSimple()
    {
        return false;
    }

    /**
     * Names compare case-insensitively.
     */
    public SharedSource findSharedSource(String name)
    {
        return name == null ? null : sharedSources.get(name.toLowerCase());
    }

    protected void addSharedSource(String name)
    {
        sharedSources.put(name.toLowerCase(), new SharedSource(name));
    }
}
