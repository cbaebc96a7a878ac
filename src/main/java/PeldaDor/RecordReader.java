package PeldaDor;

/**
 * Thin wrapper over CursorImpl. Each method forwards to the single reader created in the
 * constructor.
 */
public final class RecordReader
  implements ResultCursor
{
  private final CursorImpl reader;

  public RecordReader(String text)
  {
    this.reader = new CursorImpl(text);
  }

  /**
   * The options are passed straight to CursorImpl.
   */
  public RecordReader(String text, CursorOptions options)
  {
    this.reader = new CursorImpl(text, options);
  }

  public boolean hasNext()
  {
    return this.reader.hasNext();
  }

  public Token getCurrent() throws Exception
  {
    return this.reader.getCurrent();
  }

  /**
   * Count and paging behaviour follow CursorImpl.
   */
  public Token[] readRows(int count) throws Exception
  {
    return this.reader.readRows(count);
  }

  public Token getFirst() throws Exception
  {
    return this.reader.getFirst();
  }

  public Token getLast() throws Exception
  {
    return this.reader.getLast();
  }

  public Exception createError(String message) throws Exception
  {
    return this.reader.createError(message);
  }

  public void setParameter(String value) throws Exception
  {
    this.reader.setParameter(value);
  }

  public void setQuery(String query) throws Exception
  {
    this.reader.setQuery(query);
  }

  public int getCount() throws Exception
  {
    return this.reader.getCount();
  }

  public int getColumnCount() throws Exception
  {
    return this.reader.getColumnCount();
  }

  public void setFetchSize(int size)
  {
    this.reader.setFetchSize(size);
  }

  public Token getRow()
  {
    return this.reader.getRow();
  }

  public String getTypeName()
  {
    return this.reader.getTypeName();
  }

  public String getColumnName()
  {
    return this.reader.getColumnName();
  }

  public void close() throws Exception
  {
    this.reader.close();
  }

  /**
   * Static helper forwarding to CursorImpl.formatValue with the given quoter.
   */
  public static String formatValue(NullValue value, IdentifierQuoter quoter)
  {
    return CursorImpl.formatValue(value, quoter);
  }
}
