package PeldaDor;

/**
 * State of a normalization run, handed on to each visitor.
 */
public class RewriteState
{
}
