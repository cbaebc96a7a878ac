package PeldaDor;

/**
 * A script keyword and the prefixed names under which it may be written.
 */
public class Tag
{
  private String name;
  private String[] names;

  public Tag(String name, String... names)
  {
    this.name = name;
    this.names = names;
  }

  /**
   * The name the tag was written with, for messages; the bare keyword when none matches.
   */
  public String resolveName(TagNode element)
  {
    for (String n : names)
      if (n.equalsIgnoreCase(element.name))
        return n;
    return name;
  }
}
