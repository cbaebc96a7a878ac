package PeldaDor;

import java.util.ArrayList;
import java.util.List;

/**
 * What the connection's last modification reported: the table, the affected row count, the
 * rows it gave back and its result.
 */
public class ResultInfo
{
  private TableReference table;
  private int affectedRowCount;
  private ExecResult lastInsertResult;
  private final List<RowMap> rows = new ArrayList<RowMap>();
  private boolean complete;

  public void update(TableReference table, StatementWrapper statement, ExecResult result) throws Exception
  {
    this.table = table;
    this.affectedRowCount = result.getUpdateCount();
    this.lastInsertResult = statement.getInsertClause() != null ? result : null;
    rows.clear();
    complete = false;
  }

  /**
   * Set once the outcome rows of every row of the modification are written.
   */
  public void setComplete(boolean complete)
  {
    this.complete = complete;
  }

  public List<RowMap> getRows()
  {
    return rows;
  }

  public int getAffectedRowCount()
  {
    return affectedRowCount;
  }

  public ExecResult getLastInsertResult()
  {
    return lastInsertResult;
  }
}
