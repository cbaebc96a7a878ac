package PeldaDor;

/**
 * A SELECT on a passthrough table: the text is reparsed and sent to the source as written.
 */
public class PassthroughStatement extends BaseStatement
{
}
