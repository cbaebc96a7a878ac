package PeldaDor;

final class DropStatement extends Statement {

  private DropType dropType;
  private String name;

  public DropStatement() {
    super(null);
  }

  /**
   * Accepts DATABASE or USER as the first token, then an optional IF, then the object name. Any
   * other first token raises a parse error that carries the position.
   */
  public DropStatement(RecordReader r) throws Exception
  {
    super(null);

    Token t = r.next();
    if (t.matches("DATABASE")) dropType = DropType.DATABASE;
    else if (t.matches("USER")) dropType = DropType.USER;
    else throw r.createError(MessageFormatter.format("Unknown token {0} " +
            "encountered during parsing at position {1}",
              t.text,
              r.getPosition()));

    if (r.peek().matches("IF"))
    {
      r.next();
      r.expect("EXISTS");
    }

    ObjectName on = new ObjectName(r);
    on.parse();
    this.name = on.getName();
  }

  @Override
  public void accept(Visitor v) throws Exception
  {
  }

  @Override
  public Object clone()
  {
    DropStatement c = new DropStatement();
    c.dropType = this.dropType;
    c.name = this.name;
    return c;
  }

}
