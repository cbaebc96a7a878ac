package PeldaDor;

/**
 * Options of a normalization run, handed on to each visitor.
 */
public class RewriteOptions
{
}
