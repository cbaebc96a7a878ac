/*
 * Wraps an ArrayList of parameters where index i holds the value for the statement's i-th marker;
 * iteration, as name lookup uses it, walks them in that order.
 */
package PeldaDor;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The parameter values of one execution, in the order of the statement's parameter markers.
 */
public class BindParams implements Iterable<BindParam>
{
  private final ArrayList<BindParam> params;

  public BindParams()
  {
    params = new ArrayList<BindParam>();
  }

  /**
   * Capacity only presizes the list; size stays zero until add is called.
   */
  public BindParams(int capacity)
  {
    params = new ArrayList<BindParam>(capacity);
  }

  public int size() { return params.size(); }
  public BindParam get(int index) { return params.get(index); }
  public void add(BindParam param) { params.add(param); }
  public void set(int index, BindParam param) { params.set(index, param); }
  public void clear() { params.clear(); }

  @Override
  public Iterator<BindParam> iterator()
  {
    return params.iterator();
  }
}
