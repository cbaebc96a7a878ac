package PeldaDor;

/**
 * An element of an ItemArrayList.
 */
class ListItem {
}
