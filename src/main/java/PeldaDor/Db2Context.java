package PeldaDor;

/**
 * How statements are parsed and written for DB2: the generic SQL.
 */
public class Db2Context extends ConnectionContext
{
}
