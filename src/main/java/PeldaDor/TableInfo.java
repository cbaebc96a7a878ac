package PeldaDor;

/**
 * Metadata of a table.
 */
public class TableInfo {
}
