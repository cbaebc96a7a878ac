package PeldaDor;

import java.util.List;

/**
 * Refuses an unqualified column name that more than one scope could give: a table's columns (a
 * "*" scope) beside a scope that lists the name.
 */
public class AmbiguityCheck
{
  /**
   * scopes holds the column names of each scope, "*" for all of a table's.
   */
  public static void check(String name, List<String[]> scopes) throws FunctionException
  {
    int tables = 0;
    int listing = 0;
    for (String[] columns : scopes)
      for (String column : columns)
        if ("*".equals(column))
          tables++;
        else if (StringUtil.equalsIgnoreCase(column, name))
          listing++;
    if (listing > 1 || listing == 1 && tables > 0)
      throw ErrorFactory.create("Ambiguous column name '{0}'.", name);
  }
}
