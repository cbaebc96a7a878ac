/*
 * Keeps procedure parameters in insertion order in one list that callers add to, remove from and
 * read by index; toList and getParameters hand out new lists, so later changes to this one do not
 * show in them.
 */
package PeldaDor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An ordered list of procedure parameters.
 */
public class ParameterList
{
  private final ArrayList<ProcedureParameter> parameters = new ArrayList<ProcedureParameter>();

  public ParameterList()
  {
  }

  public ParameterList(ProcedureParameter[] parameters)
  {
    // A null array leaves the list empty instead of failing.
    if (parameters != null) this.parameters.addAll(Arrays.asList(parameters));
  }

  public int getCount() { return parameters.size(); }
  /**
   * Index access throws when the index is outside 0 to getCount() - 1.
   */
  public String getName(int index) { return parameters.get(index).getName(); }
  public ProcedureParameter getParameter(int index) { return parameters.get(index); }
  public void add(ProcedureParameter parameter) { parameters.add(parameter); }
  /**
   * Removes only the first parameter that equals the given one; nothing changes when none does.
   */
  public void remove(ProcedureParameter parameter) { parameters.remove(parameter); }

  /**
   * A copy, so the list may be changed while it is walked.
   */
  public Iterable<ProcedureParameter> getParameters() { return new ArrayList<ProcedureParameter>(parameters); }

  public List toList() { return new ArrayList<ProcedureParameter>(parameters); }
}
