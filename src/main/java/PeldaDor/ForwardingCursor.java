/*
 * Passes each ExecResult call through to a delegate result set, so subclasses override only the
 * calls they change. When no delegate is set, as after the no-argument constructor, calls return
 * neutral values: false from the row tests, null for columns and values, 0 columns and an update
 * count of -1, while close and applyFilter do nothing.
 */
package PeldaDor;

public abstract class ForwardingCursor implements ExecResult
{
  /**
   * Protected so subclasses can set or replace it after the no-argument constructor.
   */
  protected ExecResult delegate;

  /**
   * Creates a cursor without a delegate.
   */
  protected ForwardingCursor()
  {
  }

  /**
   * Initializes the cursor with given delegate object.
   *
   * @param delegate the object to which forwarding of methods happens
   */
  protected ForwardingCursor(ExecResult delegate)
  {
    this.delegate = delegate;
  }

  /**
   * Returns the delegate object to which methods are invoked.
   * @return the delegate resultset
   */
  public ExecResult getDelegate()
  {
    return delegate;
  }

  /**
   * Not forwarded: the row number is -1 even when a delegate is present.
   */
  public int getRowNumber() throws Exception
  {
    return -1;
  }
  
  @Override
  public boolean isBeforeFirst() throws Exception
  {
    return delegate != null ? delegate.isBeforeFirst() : false;
  }
  
  @Override
  public boolean next()  throws Exception
  {
    return delegate != null ? delegate.next() : false;
  }
  
  @Override
  public boolean isNullAt(int index)  throws Exception
  {
    return delegate != null ? delegate.isNullAt(index) : false;
  }  
    
  @Override
  public void close()  throws Exception
  {
    if (delegate != null)
      delegate.close();
  }

  @Override
  public ColumnDescriptor[] getColumns()  throws Exception
  {
    return delegate != null ? delegate.getColumns() : null;
  }
  
  @Override
  public Object getObject(int columnIndex)  throws Exception
  {
    return delegate != null ? delegate.getObject(columnIndex) : null;
  }
  
  @Override
  public Object getValue(int columnIndex, int sqlType) throws Exception
  {
    return delegate != null ? delegate.getValue(columnIndex, sqlType) : null;
  }

  
  @Override
  public int getColumnCount()
  {
    return delegate != null ? delegate.getColumnCount() : 0;
  }

  
  @Override
  public int getUpdateCount() throws Exception
  {
    // -1 stands for no update count when there is no delegate.
    return delegate != null ? delegate.getUpdateCount() : -1;
  }
  
  @Override
  public void applyFilter(RowFilter filter)
  {
    if (delegate != null)
     delegate.applyFilter(filter);
  }
  
}
