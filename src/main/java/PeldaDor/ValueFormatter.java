package PeldaDor;

import java.math.BigDecimal;
import java.sql.Types;
import java.text.ParsePosition;
import java.util.Date;

/**
 * Reads a value given as text for a column of a JDBC type, with the connection's number and date
 * options, and writes it in the form the SQL engine reads (1234.5, 2024-01-31 10:00:00).
 */
public class ValueFormatter
{
  private final QueryOptions numberOptions;
  private final QueryOptions dateOptions;
  private final QueryOptions timeOptions;
  private final int type;
  private final int scale;

  public ValueFormatter(QueryOptions numberOptions, QueryOptions dateOptions, QueryOptions timeOptions, int type, int scale)
  {
    this.numberOptions = numberOptions;
    this.dateOptions = dateOptions;
    this.timeOptions = timeOptions;
    this.type = type;
    this.scale = scale;
  }

  /**
   * Text that is no number is returned as it is.
   */
  public String formatNumber(String text)
  {
    ParsePosition pos = new ParsePosition(0);
    Number n = numberOptions.getNumberFormat().parse(text.trim(), pos);
    if (n == null || pos.getIndex() != text.trim().length()) return text;
    BigDecimal d = (BigDecimal)n;
    if (type == Types.DECIMAL && scale > 0 && d.scale() > scale) d = d.setScale(scale, java.math.RoundingMode.HALF_UP);
    return d.toPlainString();
  }

  /**
   * Text that is no date or time is returned as it is.
   */
  public String formatDateTime(String text)
  {
    QueryOptions options = type == Types.TIME ? timeOptions : dateOptions;
    Date d = options.getDateFormat().parse(text.trim(), new ParsePosition(0));
    if (d == null) return text;
    if (type == Types.DATE) return new java.sql.Date(d.getTime()).toString();
    if (type == Types.TIME) return new java.sql.Time(d.getTime()).toString();
    return new java.sql.Timestamp(d.getTime()).toString();
  }

  public String format(Object value)
  {
    return numberOptions.formatValue(value);
  }
}
