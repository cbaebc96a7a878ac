package PeldaDor;

/**
 * Checks that a tag that needs an enclosing tag has one.
 */
public class ParentValidator
{
  public static void validate(TagNode parent) throws LocatedException
  {
    if (parent == null)
      throw new LocatedException("rsb:tag", "This tag must be inside another tag.", null);
  }
}
