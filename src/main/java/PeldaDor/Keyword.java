package PeldaDor;

/**
 * A bare keyword used as an operand, such as the unit SQL_TSI_DAY of TIMESTAMPADD.
 */
public class Keyword extends Expression
{
  private final String text;

  public Keyword(String text)
  {
    this.text = text;
  }

  public String getText()
  {
    return this.text;
  }
}
