/*
 * Walks a WHERE tree depth first and collects the column expressions reached through AND/OR and
 * operator nodes.
 */
package PeldaDor;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns a WHERE condition compares, read from its AND/OR tree.
 */
public final class CriteriaKeys
{
  /**
   * A null condition gives an empty list, since null passes no instanceof test.
   */
  public static List<ColumnReferenceItem> getColumns(Condition criteria)
  {
    List<ColumnReferenceItem> columns = new ArrayList<ColumnReferenceItem>();
    collect(criteria, columns);
    return columns;
  }

  private static void collect(Expression e, List<ColumnReferenceItem> columns)
  {
    // Left before right keeps the written order; a repeated column is listed again, and other node
    // kinds are not entered.
    if (e instanceof LogicalCondition) {
      collect(((LogicalCondition)e).getLeft(), columns);
      collect(((LogicalCondition)e).getRight(), columns);
    } else if (e instanceof OperatorExpression) {
      collect(((OperatorExpression)e).getLeft(), columns);
      collect(((OperatorExpression)e).getRight(), columns);
    } else if (e instanceof ColumnExpression)
      columns.add((ColumnExpression)e);
  }
}
