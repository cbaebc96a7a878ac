package PeldaDor;

/**
 * A command the dialect parsed that is none of the other kinds (COPY), run by the session, which
 * writes it in the source's dialect.
 */
public class CommandStatement extends BaseStatement
{
}
