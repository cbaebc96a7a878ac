package PeldaDor;

/**
 * A command the dialect parsed that is none of the other kinds.
 */
public class CommandStatement extends BaseStatement
{
}
