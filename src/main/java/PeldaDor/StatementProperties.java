/*
 * Keeps named values for one statement in a Hashtable, so each call is synchronized and a null
 * name or value throws NullPointerException.
 */
package PeldaDor;

import java.util.Hashtable;
import java.util.Map;

/**
 * Named values a statement carries through its execution.
 */
public class StatementProperties
{
    private final Hashtable<String, Object> store = new Hashtable<String, Object>();

    public void put(String name, Object value)
    {
        store.put(name, value);
    }

    public Object get(String name)
    {
        return store.get(name);
    }

    public boolean containsKey(String name)
    {
        return store.containsKey(name);
    }

    /**
     * Returns the live table itself, so changes made through the map show up in get and
     * containsKey.
     */
    public Map<String, Object> getStore()
    {
        return store;
    }
}
