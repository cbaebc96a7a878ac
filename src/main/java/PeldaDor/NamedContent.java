package PeldaDor;

/**
 * Named item that carries binary content.
 */
public class NamedContent extends NamedItem
{
  protected byte content[];
  
  /**
   * All three names are empty and content stays null.
   */
  public NamedContent()
  {
    this("", "", "");
  }

  public NamedContent(String packageName, String itemName, String model)
  {
    super(packageName, itemName, model);
  }
  
  /**
   * The source name is used as both package and item name; the array is stored as given.
   */
  public NamedContent(byte[] content, String sourceName, String model)
  {
    super(sourceName, sourceName, model);
    this.content = content;
  }
  
  public String getSourceName()
  {
    return getName();
  }
  
  public byte[] getContent()
  {
    return content;
  }
  
  /**
   * Returns a copy of the object.
   * @return the object copy
   */
  @Override
  public Object clone() throws CloneNotSupportedException
  {
    return super.clone();
  }
}
