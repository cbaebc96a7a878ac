/*
 * Builds an Atom service document in the inherited output buffer, driven by events. The first
 * event to arrive runs initBaseUrl, which sets initialized, derives xml:base from the sender and
 * writes the XML declaration, the service element and the opening workspace with its title. Each
 * writeCollections event then appends one collection or, for OData 4.0 and later, one singleton
 * entry, and endCollections closes the workspace and service elements. Every entry point calls
 * finish(args) after appending. getContentType picks the response type from the odata:format value
 * or the Accept header.
 */
package PeldaDor;

public class AtomServiceWriter extends ODataOutputWriter
{
  // each service document contains xml:base URL
  protected String baseUrl = "";

  /**
   * Entity sets become collection entries and, when version is 4.0 or later, singletons become
   * metadata:singleton entries; a null sender, an empty kind or name, or any other kind appends
   * nothing. The kind is lowercased before the check, so EntitySet and entityset both match.
   */
  @Override
  public void writeCollections(BeforeEvent args, EventData sender) throws FunctionException
  {
    if (!initialized)
      initBaseUrl(args);
  
    if (sender != null && !StringUtil.isEmpty(sender.get("odata:kind")) && !StringUtil.isEmpty(sender.get("odata:name")) &&
          sender.get("odata:kind").toLowerCase().equals("entityset"))
      writeCollection(sender.get("odata:name"));
    else if (sender != null && !StringUtil.isEmpty(sender.get("odata:kind")) && !StringUtil.isEmpty(sender.get("odata:name")) &&
             sender.get("odata:kind").toLowerCase().equals("singleton") && version >= 4.0)
      writeWorkspaceItem("metadata:singleton", sender.get("odata:name"));
    
    finish(args);
  }

  /**
   * Ends the workspace and the service document; with no collection written, its header is
   * written first.
   */
  public void endCollections(BeforeEvent args) throws FunctionException
  {
    if (!initialized)
      initBaseUrl(args);
    // Closes the workspace element opened by writeServiceHeader, then the service root.
    output.append(indent1 + "</workspace>\r\n");
    output.append("</service>\r\n");
    finish(args);
  }

  /**
   * Writes the beginning of the service document.
   *
   * @param collectionName workspace title, "Default" when null
   */
  protected void writeServiceHeader(String collectionName)
  {
    output.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n");
    output.append("<service xml:base=\"");

    if (collectionName == null)
      collectionName = "Default";
    
    output.append(baseUrl);

    output.append("\" ");
    output.append("xmlns:atom=\"http://www.w3.org/2005/Atom\" ");
    output.append("xmlns:app=\"http://www.w3.org/2007/app\" ");
    
    // The OData metadata namespace and the $metadata context attribute are declared only for
    // version 4.0 and later, the same versions for which writeCollections emits metadata:singleton
    // items.
    if (version >= 4.0)
    {
      output.append("xmlns:metadata=\"").append("http://docs.oasis-open.org/odata/ns/metadata").append("\" ");
      output.append("metadata:context=\"$metadata\" ");
    }
    
    output.append("xmlns=\"http://www.w3.org/2007/app\">\r\n");
    output.append(indent1 + "<workspace>\r\n");
    output.append(indent2 + "<atom:title>" + collectionName + "</atom:title>\r\n");
  }
  
  protected void writeCollection(String name)
  {
    writeWorkspaceItem("collection", name);
  }
  
  /**
   * The href and the title both carry the escaped name; for tag collection and name Orders this
   * writes an indented collection element with href Orders that wraps an atom:title of Orders.
   */
  protected void writeWorkspaceItem(String tagName, String name)
  {
    output.append(indent2 + "<" +  tagName + " href=\"");
    output.append(ValueUtils.escape(name));
    output.append("\">\r\n");
    output.append(indent3 + "<atom:title>");
    output.append(ValueUtils.escape(name));
    output.append("</atom:title>\r\n");
    output.append(indent2 + "</" +  tagName + ">\r\n");
  }
  
  /**
   * Builds the xml:base URL and writes the service header.
   * 
   * @param args specifies the request data
   * @throws FunctionException
   */
  protected void initBaseUrl(BeforeEvent args) throws FunctionException
  {
    // Set before anything is written, so the entry points that check it write the header only
    // once.
    initialized = true;
    EventData sender = args.getSender();

    if (sender != null)
    {
      // rss:link is only the fallback; a present odata:link replaces it and alone gets the
      // trimming and connection suffix below.
      baseUrl = sender.get("rss:link");
      if (sender.get("odata:link") != null)
      {
        baseUrl = sender.get("odata:link");

        if (baseUrl == null)
          baseUrl = "";

        // Cuts everything after the first .rsc and adds a slash, so svc/api.rsc/Orders becomes
        // svc/api.rsc/; a value without .rsc is kept whole.
        int baseEndPosition = baseUrl.indexOf(".rsc");
        if (baseEndPosition > -1)
          baseUrl = baseUrl.substring(0, baseEndPosition + 4) + "/";
        
        // A non-empty name of the current connection is appended as @name/, so svc/api.rsc/ with
        // connection Main becomes svc/api.rsc/@Main/.
        String connectionName = ConnectionNames.of(ConnectionProvider.current());
        if (!StringUtil.isEmpty(connectionName))
          baseUrl += ("@" + connectionName) + "/";
      }
    }
    
    // serviceTitle becomes the workspace title; writeServiceHeader substitutes Default when it is
    // null.
    writeServiceHeader(serviceTitle);
    
    finish(args);
  }

  /**
   * Calculates the content type of the service document.
   *
   * @return content type
   * @throws FunctionException
   */
  @Override
  protected String getContentType(BeforeEvent args) throws FunctionException
  {
    // A non-empty odata:format decides alone; the Accept header is read only when the format is
    // empty.
    String format = args.getSender().get("odata:format");
    
    if (ValueUtils.isEmpty(format))
    {
      String accept = args.getItem("_httpheaders").get("Accept");
      
      if (!ValueUtils.isEmpty(accept))
      {
        if (accept.indexOf("application/xml") > -1 || accept.indexOf("application/atom+xml") > -1)
          return "application/xml;charset=utf-8";
        else
          return "application/atomsvc+xml;charset=utf-8";
      }
      else
        return "application/atomsvc+xml;charset=utf-8";
    }
    else
    {
      // The format match ignores case, so XML and xml both select application/xml.
      if (format.equalsIgnoreCase("xml") || format.equalsIgnoreCase("application/atom+xml"))
        return "application/xml;charset=utf-8";
      else
        return "application/atomsvc+xml;charset=utf-8";
    }
  }
  
}
