package PeldaDor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A tag of a script, with its attributes, its child tags and the handler that runs it.
 */
public class TagNode extends SourceToken
{
  public String name;
  public Object handler;
  // in the order they are written
  public Map<String, String> attributes = new LinkedHashMap<String, String>();
  public int position;
  private TagNode parent;
  private Vector<TagNode> children = new Vector<TagNode>();

  // The new tag is added as the last child of its parent.
  public TagNode(String name, TagNode parent)
  {
    this.name = name;
    this.parent = parent;
    if (parent != null)
      parent.children.add(this);
  }

  public TagNode getParent()
  {
    return parent;
  }

  public Vector<TagNode> getChildren()
  {
    return children;
  }
}
