package PeldaDor;

/**
 * Source side of an adapter.
 */
interface AdapterSource {
}
