package PeldaDor;

/**
 * Checks that a tag that needs an enclosing tag has one.
 */
public class ParentValidator
{
  public static void validate(TagNode element) throws LocatedException
  {
    if (element.getParent() == null)
      throw new LocatedException("rsb:tag", "This tag must be inside another tag.", element);
  }
}
