package PeldaDor;

import java.util.Arrays;
import java.util.TreeSet;

/**
 * Names that a rule treats specially, such as the reserved words of a dialect; case is ignored.
 */
public class RuleSet
{
  private final TreeSet<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

  public static RuleSet fromNames(String[] names)
  {
    RuleSet set = new RuleSet();
    if (names != null)
      set.names.addAll(Arrays.asList(names));
    return set;
  }

  public boolean contains(String name)
  {
    return name != null && this.names.contains(name);
  }
}
