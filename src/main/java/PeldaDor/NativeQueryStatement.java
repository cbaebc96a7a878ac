package PeldaDor;

/**
 * Text the source runs as it is written (native mode).
 */
public class NativeQueryStatement extends BaseStatement
{
}
