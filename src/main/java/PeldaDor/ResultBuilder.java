package PeldaDor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Builds the result a statement hands back: an update count, or rows of given columns.
 */
public class ResultBuilder
{
  private final DriverConnectionBase connection;
  private ExecResult result;
  private int affectedRows = -1;

  public ResultBuilder(DriverConnectionBase connection, ExecResult result)
  {
    this.connection = connection;
    this.result = result;
  }

  public ResultBuilder affectedRows(int count)
  {
    this.affectedRows = count;
    return this;
  }

  /**
   * The update count result, or the given result when no count was set.
   */
  public ExecResult build()
  {
    return affectedRows >= 0 || result == null ? new UpdateCountReader(Math.max(affectedRows, 0)) : result;
  }

  /**
   * Rows of the given columns, one Vector of values per row.
   */
  public ResultBuilder build(ColumnDescriptor[] columns, Vector<Vector> rows)
  {
    List<Object[]> list = new ArrayList<Object[]>();
    for (Vector row : rows) list.add(row.toArray());
    result = new SharedReader(columns, list);
    return this;
  }

  /**
   * The rows of the result projected onto the select list of the root statement, each item
   * named by its alias. When the result has one column per item (the source ran the list) item
   * i is column i; otherwise an item is the column of its name (as aliasCorrections renamed it
   * for the source), or is evaluated on the current row (columns found by name). A select
   * list with a wildcard keeps the result as it is. When columnsNamedBySource is set the source has
   * already named its columns as the list does.
   */
  public ResultBuilder build(ExpressionConverter converter, Statement root, boolean columnsNamedBySource,
      Hashtable<String, String> aliasCorrections) throws Exception
  {
    ItemList items = root == null ? null : root.getColumns();
    if (items == null || items.size() == 0) return this;
    ColumnDescriptor[] source = result.getColumns();
    int[] indexes = new int[items.size()];
    EvaluationNode[] nodes = new EvaluationNode[items.size()];
    ColumnDescriptor[] columns = new ColumnDescriptor[items.size()];
    for (int i = 0; i < nodes.length; i++)
    {
      if (items.get(i) instanceof WildcardExpression) return this;
      ColumnReferenceItem item = (ColumnReferenceItem)items.get(i);
      String name = item.getDisplayName();
      String label = aliasCorrections != null && name != null && aliasCorrections.containsKey(name) ? aliasCorrections.get(name) : name;
      indexes[i] = source.length == nodes.length ? i : -1;
      for (int j = 0; indexes[i] < 0 && j < source.length; j++)
        if (StringUtil.equalsIgnoreCase(source[j].getLabel(), label)) indexes[i] = j;
      if (indexes[i] < 0) nodes[i] = converter.convert(item);
      else if (name == null) name = source[indexes[i]].getLabel();
      // A column of the result keeps its description (type, sizes...) under the item's name.
      columns[i] = indexes[i] < 0 ? new ColumnDescriptor(name, java.sql.Types.OTHER)
          : ColumnDescriptor.withProperties(source[indexes[i]], new Hashtable<String, String>());
      columns[i].name = columns[i].label = name;
    }
    result = new ProjectedResult(result, indexes, nodes, columns);
    return this;
  }

  public ExecResult getResult()
  {
    return result;
  }
}
