package PeldaDor;

/**
 * Options a nested statement is compiled with; none so far.
 */
public class CompileOptions
{
}
