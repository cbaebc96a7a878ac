package PeldaDor;

import java.util.HashMap;
import java.util.Vector;

/**
 * Makes empty rows that are filled by column name.
 */
final class RowMapFactory
{
  public static RowMap create()
  {
    return new RowData(false, new HashMap(), new Vector(), null);
  }
}
