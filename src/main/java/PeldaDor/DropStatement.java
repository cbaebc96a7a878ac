/*
 * Parses the part of a DROP statement after the DROP keyword. It reads DATABASE or USER into the
 * drop type, consumes an optional IF EXISTS, then parses an object name and keeps only that name.
 */
package PeldaDor;

final class DropStatement extends Statement {

  private DropType dropType;
  private String name;

  public DropStatement() {
    super(null);
  }

  public DropStatement(TokenReader reader) throws Exception
  {
    super(null);

    Token token = reader.next();
    if (token.matches("DATABASE")) dropType = DropType.DATABASE;
    else if (token.matches("USER")) dropType = DropType.USER;
    else throw reader.createError(MessageFormatter.format("Unknown token {0} " +
            "encountered during parsing at position {1}",
              token.text,
              reader.getPosition()));

    // IF EXISTS is consumed here but is not recorded in any field.
    if (reader.peek().matches("IF"))
    {
      reader.next();
      reader.expect("EXISTS");
    }

    ObjectName objectName = new ObjectName(reader);
    objectName.parse();
    this.name = objectName.getName();
  }

  @Override
  public void accept(Visitor visitor) throws Exception
  {
  }

  @Override
  public Object clone()
  {
    // The no-argument constructor is used so that no tokens are read; both fields are copied by
    // reference.
    DropStatement copy = new DropStatement();
    copy.dropType = this.dropType;
    copy.name = this.name;
    return copy;
  }

}
