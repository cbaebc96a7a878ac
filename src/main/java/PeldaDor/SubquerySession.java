package PeldaDor;

/**
 * A session that runs the subqueries of an enhanced SQL statement over a session below it.
 */
public interface SubquerySession extends Session
{
}
