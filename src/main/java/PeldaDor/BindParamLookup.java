package PeldaDor;

/**
 * Finds a bound parameter by name. A leading '@' on either side is not part of the name, so
 * "@p1" finds the parameter "p1"; case is ignored.
 */
final class BindParamLookup
{
  public static BindParam find(BindParams params, String name)
  {
    if (params == null || name == null)
      return null;
    String wanted = name.startsWith("@") ? name.substring(1) : name;
    for (BindParam param : params) {
      String n = param.getName();
      if (n != null && (n.startsWith("@") ? n.substring(1) : n).equalsIgnoreCase(wanted))
        return param;
    }
    return null;
  }
}
