package PeldaDor;

import java.io.IOException;

/**
 * Base of the writers of OData documents. The markup is built in output and sent to the
 * response by finish.
 */
public abstract class ODataOutputWriter
{
  protected boolean initialized = false;
  // OData protocol version of the request
  protected double version = 4.0;
  protected StringBuilder output = new StringBuilder();
  protected String indent1 = "  ";
  protected String indent2 = "    ";
  protected String indent3 = "      ";
  // workspace title; null gives the default title
  protected String serviceTitle = null;

  public abstract void writeCollections(BeforeEvent args, EventData sender) throws FunctionException;

  protected abstract String getContentType(BeforeEvent args) throws FunctionException;

  /**
   * Sends the markup built so far to the response, as UTF-8, and empties the buffer.
   */
  protected void finish(BeforeEvent args) throws FunctionException
  {
    try {
      if (args.output != null) {
        args.output.write(output.toString().getBytes("UTF-8"));
        args.output.flush();
      }
      output.setLength(0);
    }
    catch (IOException ex) {
      throw new FunctionException("rsb:odata", "Unable to write the response: " + StringUtil.getErrorMessage(ex));
    }
  }
}
