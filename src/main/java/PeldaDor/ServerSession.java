package PeldaDor;

/**
 * The connection to a server that a response comes over.
 */
public interface ServerSession {

  boolean isConnected();

}
