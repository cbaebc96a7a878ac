/*
 * Adds no members; it is DataProvider under another, package-private name.
 */
package PeldaDor;

class DataProviderExtension extends DataProvider {
}
