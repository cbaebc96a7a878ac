/*
 * Holds one database connection together with its handler; both fields start out null.
 */
package PeldaDor;

class ConnectionEntry
{
	public DbConnection connection = null;
	public ConnectionHandler handler = null;
}
