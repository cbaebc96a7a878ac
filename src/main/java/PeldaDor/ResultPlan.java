package PeldaDor;

/**
 * How a result is written into a destination table: the rows, the table and the column options
 * in force.
 */
public class ResultPlan
{
  public final ExecResult result;
  public final TableReference table;
  public final ColumnOptions options;

  public ResultPlan(ExecResult result, TableReference table, ColumnOptions options)
  {
    this.result = result;
    this.table = table;
    this.options = options;
  }
}
