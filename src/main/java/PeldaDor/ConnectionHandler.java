package PeldaDor;

/**
 * The handler paired with a connection in a ConnectionEntry.
 */
interface ConnectionHandler
{
}
