package PeldaDor;

/**
 * Context handed to an adapter when it is built.
 */
class AdapterContext {
}
