package PeldaDor;

/**
 * Marks the adapter classes.
 */
interface Adapter {
}
