package PeldaDor;

/**
 * Operator of a comparison condition; toString() gives its SQL text. TRUE and FALSE stand for a
 * comparison whose outcome is known.
 */
public enum ComparisonOperator
{
  EQUAL("="), NOT_EQUAL("<>"), SMALLER("<"), SMALLER_EQUAL("<="), BIGGER(">"), BIGGER_EQUAL(">="), IN("IN"), IS("IS"),
  LIKE("LIKE"), TRUE("TRUE"), FALSE("FALSE");

  private final String text;

  ComparisonOperator(String text)
  {
    this.text = text;
  }

  /**
   * The operator written as text, or null.
   */
  public static ComparisonOperator of(String text)
  {
    for (ComparisonOperator op : values())
      if (op.text.equalsIgnoreCase(text))
        return op;
    return "!=".equals(text) ? NOT_EQUAL : null;
  }

  @Override
  public String toString()
  {
    return this.text;
  }
}
