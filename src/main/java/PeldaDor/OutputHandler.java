package PeldaDor;

/**
 * Describes the output type of an OData request and sets the response status.
 */
public abstract class OutputHandler extends BaseHandler
{
  // whether the output nests entries
  public boolean hierarchical;
  // OData name of the output type
  public String typeName;

  /**
   * By default the output is an entity of the table: "schema.table".
   */
  public void run(BeforeEvent event) throws FunctionException
  {
    hierarchical = true;
    typeName = schemaName + "." + tableName;
  }

  protected abstract void writeStatus(BeforeEvent event, boolean hasError) throws FunctionException;
}
