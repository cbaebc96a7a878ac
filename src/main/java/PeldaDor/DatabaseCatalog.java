package PeldaDor;

/**
 * Database catalog entity
 */
public abstract class DatabaseCatalog {
    /**
     * Guards only the setters below; the abstract add and get methods get no locking here.
     */
    private final Object lock = new Object();

    /**
     * Add table metadata to the Catalog
     * @param table table metadata
     */
    public abstract void addTable(TableInfo table);

    /**
     * Gets list of registered table names
     * @return array of table names
     */
    public abstract String[] getTableNames();

    /**
     * Get table with specified name
     * @param name name of table to retrieve
     * @return table with specified name or <code>null</code> if no table found
     */
    public abstract TableInfo getTable(String name);

    /**
     * Gets list of registered view names
     * @return array of view names
     * @throws Exception Exception on Error
     */
    public abstract String[] getViewNames() throws Exception;

    /**
     * Add view metadata to the Catalog
     * @param view view metadata
     */
    public abstract void addView(ViewInfo view);

    /**
     * Get view with specified name
     * @param name name of view to retrieve
     * @return view with specified name or <code>null</code> if no view found
     */
    public abstract ViewInfo getView(String name);

    /**
     * Lookup and update run under one lock, so other setters cannot interleave. An unknown name is
     * ignored silently.
     */
    public void setTableIndex(String tableName, String grantorName, int configuredVirtualIndex) throws Exception
    {
    	synchronized(lock)
    	{
	        TableInfo tableMeta = getTable(tableName);
	        if (null == tableMeta)
	        {
	            return;
	        }
	        tableMeta.setIndex(grantorName, configuredVirtualIndex);
    	}
    }

    public void setTablePrivileges(String tableName, String grantorName, PrivilegeMask privilegeMask) throws Exception
    {
    	synchronized(lock)
    	{
        TableInfo tableMeta = getTable(tableName);
        if (null == tableMeta)
        {
            return;
        }
        tableMeta.setPrivileges(grantorName, privilegeMask);
    	}
    }

    /**
     * An unknown view name is ignored.
     */
    public void setViewIndex(String viewName, int configuredVirtualIndex) throws Exception
    {
    	synchronized(lock)
    	{
        ViewInfo viewMeta = getView(viewName);
        if (null == viewMeta)
        {
            return;
        }
        viewMeta.setIndex(configuredVirtualIndex);
    	}}

    /**
     * Same lookup-then-set rule under the lock, keyed by view name.
     */
    public void setViewPrivileges(String viewName, PrivilegeMask privilegeMask)
    {
    	synchronized(lock)
    	{	
        ViewInfo viewMeta = getView(viewName);
        if (null == viewMeta)
        {
            return;
        }
        viewMeta.setPrivileges(privilegeMask);
    	}
    }

}
