package PeldaDor;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * List of the items of a statement: select items, arguments, tables, definitions. clone() gives a
 * new list with the same items.
 */
public class ItemList<T> extends ArrayList<T>
{
  public ItemList()
  {
  }

  public ItemList(T[] items)
  {
    super(Arrays.asList(items));
  }

  public void removeAt(int index)
  {
    remove(index);
  }
}
