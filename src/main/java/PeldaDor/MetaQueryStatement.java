package PeldaDor;

/**
 * A query on the driver's metadata tables.
 */
public class MetaQueryStatement extends BaseStatement
{
}
