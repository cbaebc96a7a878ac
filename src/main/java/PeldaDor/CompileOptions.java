package PeldaDor;

/**
 * Options a nested statement is compiled with; it holds none.
 */
public class CompileOptions
{
}
