package PeldaDor;

import java.util.Hashtable;

/**
 * The statements of a client session, by the id the client knows them by.
 */
public class PreparedStatementCache
{
  private final Hashtable<Object, ServerPreparedStatement> statements = new Hashtable<Object, ServerPreparedStatement>();

  /**
   * Null when the session prepared no statement of that id.
   */
  public ServerPreparedStatement lookup(Object id)
  {
    return statements.get(id);
  }

  public void put(Object id, ServerPreparedStatement statement)
  {
    statements.put(id, statement);
  }

  public void remove(Object id)
  {
    statements.remove(id);
  }
}
