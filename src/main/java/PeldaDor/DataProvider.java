package PeldaDor;

/**
 * Base of the data providers.
 */
class DataProvider {
}
