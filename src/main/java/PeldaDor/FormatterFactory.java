package PeldaDor;

/**
 * Makes the formatters that write queries for a source.
 */
final class FormatterFactory
{
  /**
   * A formatter of the dialect that writes names with the quoter, or as the dialect does when it
   * is null.
   */
  public static ExpressionFormatter create(ConnectionContext dialect, IdentifierQuoter quoting)
  {
    ExpressionFormatter formatter = ExpressionFormatter.create(dialect);
    formatter.setQuoter(quoting);
    return formatter;
  }
}
