package PeldaDor;

/**
 * A session that belongs to a connection context; system tables read the connection's settings
 * through it.
 */
public interface ContextSession extends Session
{
  Object getContext();
}
