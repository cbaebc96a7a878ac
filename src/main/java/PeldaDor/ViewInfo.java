package PeldaDor;

/**
 * Metadata of a view: its index in the catalog and its privileges.
 */
public class ViewInfo
{
  private int index;
  private PrivilegeMask privileges;

  public void setIndex(int index)
  {
    this.index = index;
  }

  public void setPrivileges(PrivilegeMask privileges)
  {
    this.privileges = privileges;
  }
}
