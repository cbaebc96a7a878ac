package PeldaDor;

/**
 * Says whether a column of a table may be listed, such as a pseudo column in an expanded wildcard.
 */
public interface ColumnFilter
{
  boolean allows(String table, String column);
}
