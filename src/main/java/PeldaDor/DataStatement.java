package PeldaDor;

/**
 * Statement that changes the data of a table.
 */
public abstract class DataStatement extends Statement
{
}
