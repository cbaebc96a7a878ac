package PeldaDor;

/**
 * Target side of an adapter.
 */
interface AdapterTarget {
}
