package PeldaDor;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a queue of prepared statements, each with its row of values, through the connection's
 * session. The count or the error of each row is kept by its position.
 */
public class BatchExecutor
{
  private final Session session;
  private final List<Object[]> batch = new ArrayList<Object[]>();
  private Exception[] errors = new Exception[0];

  public BatchExecutor(Session session)
  {
    this.session = session;
  }

  public void addBatch(PreparedStatementHandle statement, StatementWrapper query, BindParams params)
  {
    // The values are copied: the caller may clear its parameters once the row is queued.
    BindParams copy = new BindParams(params.size());
    for (BindParam p : params) copy.add(p);
    batch.add(new Object[] {statement, copy});
  }

  /**
   * Counts by row; a row that failed counts 0 and its error is kept.
   */
  public int[] executeBatch()
  {
    int[] counts = new int[batch.size()];
    errors = new Exception[batch.size()];
    for (int i = 0; i < counts.length; i++)
    {
      Object[] item = batch.get(i);
      try
      {
        ExecResult result = session.execute((PreparedStatementHandle)item[0], (BindParams)item[1], 0);
        counts[i] = result.getUpdateCount();
        result.close();
      }
      catch (Exception ex)
      {
        errors[i] = ex;
      }
    }
    batch.clear();
    return counts;
  }

  public Exception getError(int index)
  {
    return index < errors.length ? errors[index] : null;
  }

  public void close()
  {
    batch.clear();
  }
}
