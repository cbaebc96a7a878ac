package PeldaDor;

/**
 * A table constraint as written: PRIMARY KEY (...), UNIQUE (...), CHECK (...) or FOREIGN KEY (...)
 * REFERENCES t (...).
 */
public class ConstraintBody
{
  private final String text;

  public ConstraintBody(String text)
  {
    this.text = text;
  }

  public String getText()
  {
    return this.text;
  }
}
