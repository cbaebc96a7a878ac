package PeldaDor;

/**
 * Copies rows into a table: from a file (COPY table (columns) FROM 'file' [WITH] options, where
 * the options are kept as written), or from a query.
 */
public class CopyStatement extends Statement
{
  private String fileName;
  private String options;
  private SelectStatement select;

  public CopyStatement(ConnectionContext context)
  {
    super(context);
    this.name = "COPY";
  }

  @SuppressWarnings("rawtypes")
  public CopyStatement(TableReference table, ItemList columns, String fileName, String options, ConnectionContext context)
  {
    this(context);
    setTable(table);
    setColumns(columns);
    this.fileName = fileName;
    this.options = options;
  }

  public String getFileName()
  {
    return this.fileName;
  }

  public String getOptions()
  {
    return this.options;
  }

  public SelectStatement getSelect()
  {
    return this.select;
  }

  public void setSelect(SelectStatement select)
  {
    this.select = select;
  }

  @Override
  protected void copyFrom(Statement statement)
  {
    super.copyFrom(statement);
    CopyStatement other = (CopyStatement) statement;
    this.fileName = other.fileName;
    this.options = other.options;
    this.select = other.select == null ? null : (SelectStatement) other.select.clone();
  }

  @Override
  public Object clone()
  {
    CopyStatement copy = new CopyStatement(this.context);
    copy.copyFrom(this);
    return copy;
  }
}
