package PeldaDor;

import java.util.ArrayList;

/**
 * List of the items of a statement: select items, arguments, tables, definitions. clone() gives a
 * new list with the same items.
 */
public class ItemList<T> extends ArrayList<T>
{
}
