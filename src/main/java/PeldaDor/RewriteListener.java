package PeldaDor;

/**
 * Is told of the rewrites that a SqlRewriteHook makes.
 */
public interface RewriteListener
{
}
