package PeldaDor;

import java.util.Hashtable;

/**
 * REPLICATE [table] [SELECT ...]: copies rows into the cache as CACHE does, tracking the first
 * column of the ReplicationTimeCheckColumns setting that the source table has: a REPLICATE into
 * the same cache table again copies only the rows whose value there is larger than the largest
 * copied before.
 */
public class ReplicateStatement extends CacheStatement
{
  /** The largest tracked value copied into each cache table, by "CacheURL|table". */
  private static final Hashtable<String, Object> copiedUpTo = new Hashtable<String, Object>();
  private String key;

  @Override
  protected void restrict(SelectStatement select, TableReference table, ColumnDescriptor[] sourceColumns, ColumnOptions options, BindParams params) throws Exception
  {
    String[] candidates = MetadataUtil.getTimestampColumns(connection, select.getTable(), connection.getLogger());
    for (int i = 0; candidates != null && options.trackedColumn == null && i < candidates.length; i++)
      for (ColumnDescriptor c : sourceColumns)
        if (StringUtil.equalsIgnoreCase(c.getName(), candidates[i])) options.trackedColumn = c.getName();
    key = connection.getProperty("CacheURL") + "|" + table.getFullName().toUpperCase();
    Object last = copiedUpTo.get(key);
    if (options.trackedColumn == null || last == null) return;
    Condition newer = new OperatorExpression(new ColumnExpression(options.trackedColumn), ComparisonOperator.BIGGER, new BoundValue("@last"));
    select.setWhere(select.getWhere() == null ? newer : new LogicalCondition(select.getWhere(), LogicalOperator.And, newer));
    params.add(new BindParam("last", last));
  }

  @Override
  protected void copied(Object maxValue)
  {
    if (maxValue != null) copiedUpTo.put(key, maxValue);
  }
}
