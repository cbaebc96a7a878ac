package PeldaDor;

/**
 * Root of a statement that is not parsed: its text is read token by token only to be handed on
 * as written (a native query).
 */
public class UnparsedStatement extends Statement
{
  private final TokenReader reader;
  private final ConnectionContext context;

  public UnparsedStatement(TokenReader reader, ConnectionContext context)
  {
    this.reader = reader;
    this.context = context;
  }

  @Override
  public Object clone()
  {
    return new UnparsedStatement(reader, context);
  }
}
