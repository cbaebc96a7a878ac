package PeldaDor;

/**
 * A connection held by a ConnectionEntry.
 */
interface DbConnection
{
}
