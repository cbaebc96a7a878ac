package PeldaDor;

import java.math.BigDecimal;

/**
 * Decimal parsing and formatting for the script formatters.
 */
public class DecimalUtil
{
  /**
   * Gives the default when the text is null or not a number.
   */
  public static BigDecimal parse(String text, BigDecimal defaultValue)
  {
    try {
      return new BigDecimal(text.trim());
    }
    catch (RuntimeException ex) {
      return defaultValue;
    }
  }

  // Plain notation, never an exponent.
  public static String format(BigDecimal value)
  {
    return value.toPlainString();
  }
}
