package PeldaDor;

/**
 * Access to a boxed value of the script engine.
 */
interface ValueAccessor
{
}
