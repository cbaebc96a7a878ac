package PeldaDor;

/**
 * CREATE or DROP LOCAL VIEW: a view kept by the driver, not the source.
 */
public class LocalViewStatement extends BaseStatement
{
}
