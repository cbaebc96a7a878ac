package PeldaDor;

/**
 * Turns a query on a table of the data model into the query text sent to the source, and the
 * mapping of the result's columns onto the rows the source returns. The host sets query and
 * options, calls translate() and reads queryText and columnMapping.
 */
abstract class QueryTranslator
{
  /**
   * How the text is written: the source's dialect and the quoter of names (null: the dialect's own).
   */
  public static class Options
  {
    public ConnectionContext dialect;
    public IdentifierQuoter quoting;
  }

  public Options options = new Options();
  public SelectStatement query;
  public ColumnMapping columnMapping;
  public final StringBuilder queryText = new StringBuilder();

  public abstract void translate() throws Exception;
}
