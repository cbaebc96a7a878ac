package PeldaDor;

/**
 * RESET: drops what the session keeps (caches, metadata).
 */
public class ResetStatement extends BaseStatement
{
}
