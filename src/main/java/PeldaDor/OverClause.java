package PeldaDor;

import java.util.Arrays;

/**
 * OVER clause of a window function: PARTITION BY expressions, ORDER BY items and the frame.
 */
public class OverClause implements ColumnBinding
{
  private final ItemList<Expression> partitionBy = new ItemList<Expression>();
  private final ItemList<OrderByItem> orderBy = new ItemList<OrderByItem>();
  private final String frame;
  private final String name;

  public OverClause(Expression[] partitionBy, OrderByItem[] orderBy, String frame)
  {
    this(null, partitionBy, orderBy, frame);
  }

  /**
   * A window of a WINDOW list, named for OVER name.
   */
  public OverClause(String name, Expression[] partitionBy, OrderByItem[] orderBy, String frame)
  {
    this.name = name;
    if (partitionBy != null)
      this.partitionBy.addAll(Arrays.asList(partitionBy));
    if (orderBy != null)
      this.orderBy.addAll(Arrays.asList(orderBy));
    this.frame = frame;
  }

  public String getName()
  {
    return this.name;
  }

  public ItemList<Expression> getPartitionBy()
  {
    return this.partitionBy;
  }

  public ItemList<OrderByItem> getOrderBy()
  {
    return this.orderBy;
  }

  /**
   * The frame as written, such as "ROWS BETWEEN UNBOUNDED PRECEDING AND CURRENT ROW", or null.
   */
  public String getFrame()
  {
    return this.frame;
  }
}
