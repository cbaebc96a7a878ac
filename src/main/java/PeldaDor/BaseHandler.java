package PeldaDor;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Description of the output of an OData request on a table: the table, the query behind it, and
 * the output columns by lower-cased name.
 */
public class BaseHandler
{
  public String schemaName;
  public String tableName;
  public Query query;
  public Map<String, ColumnInfo> columnMap = new Hashtable<String, ColumnInfo>();

  /**
   * An output column: the name it is written under and its data type.
   */
  public static class ColumnInfo
  {
    public String alias;
    public String dataType;

    public ColumnInfo(String alias, String dataType)
    {
      this.alias = alias;
      this.dataType = dataType;
    }
  }

  /**
   * The query of the request, with its select list.
   */
  public static class Query
  {
    public Vector<ProjectionColumn> columns = new Vector<ProjectionColumn>();
  }
}
