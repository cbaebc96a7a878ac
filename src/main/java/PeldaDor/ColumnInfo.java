/*
 * Mutable holder with public fields for one text string and two string vectors, names and values.
 */
package PeldaDor;

import java.util.Vector;

class ColumnInfo
{
  public String text = "";
  public Vector<String> names = new Vector();

  public Vector<String> values = new Vector();
}
