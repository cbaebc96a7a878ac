/*
 * Holds one MIME attachment: its bytes, content type, path and file name. The setters fill in
 * related fields: setting the path also sets the file name to the last part of the path, and
 * setting the content type pulls out its charset parameter, which getCharset returns.
 */
package PeldaDor;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A MIME attachment document node.
 */
public class MimeAttachment extends AbstractNode
{
   private byte[] content = DEFAULT_CONTENT;

   private String contentType = "application/edi-x12";

   private String path = "";

   private String fileName = "rfc1767.edi";

   private String comment = "";
   
   private String charset = null;

   private InputStream inputStream = null;

   private OutputStream outputStream = null;

   public MimeAttachment()
   {
   }

   public MimeAttachment(String path, String contentType)
   {
      setPath(path);
      setContentType(contentType);
   }

   public MimeAttachment(String path, String contentType, String docName)
   {
      this(path, contentType);
      setFileName(docName);
   }

   public byte[] getContent()
   {
      return content;
   }

   public void setContent(byte[] content)
   {
      // A null argument is replaced by DEFAULT_CONTENT.
      this.content = content != null ? content : DEFAULT_CONTENT;
   }

   public String getContentType()
   {
      return contentType;
   }

   public void setContentType(String contentType)
   {
      this.contentType = contentType;
      // Each charset parameter found overwrites the one before, so the last one wins. A type with
      // no charset parameter leaves the earlier charset unchanged.
      Vector paramList = HeaderParameter.parse(contentType);
      for (int i = 0; i < paramList.size(); i++)
      {
         HeaderParameter param = (HeaderParameter) paramList.elementAt(i);
         if (param.hasName("charset"))
         {
            charset = param.getValue();
         }
      }
   }

   public String getPath()
   {
      return path;
   }

   public void setPath(String path)
   {
      this.path = path;
      // The file name becomes the last element of the path, for example "docs/order.txt" gives
      // "order.txt".
      setFileName(new File(path).getName());
   }

   public InputStream getInputStream()
   {
      return inputStream;
   }

   public String getFileName()
   {
      return fileName;
   }

   public void setFileName(String docName)
   {
      // A null or empty name is ignored, so the current file name stays. The default is
      // "rfc1767.edi", or the name taken from the path.
      if (docName == null || docName.equals(""))
         return;
      // strip surrounding double quotes
      int start = 0;
      int end = docName.length();
      // Leading and then trailing double quotes are stripped: "\"a.txt\"" becomes "a.txt". The end
      // > start guard means a name made only of quotes becomes an empty string.
      for (; start < docName.length() && docName.charAt(start) == '\"'; start++)
         ;
      for (; end > start && docName.charAt(end - 1) == '\"'; end--)
         ;
      this.fileName = docName.substring(start, end);
   }
   
   @Override
   public String getCharset()
   {
      return charset;
   }
}
