package PeldaDor;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * How values are written as and read from text: number pattern and separators, date pattern,
 * and whether reading is lenient.
 */
public class QueryOptions
{
  private boolean lenient;
  private String numberFormat;
  private String dateFormat;
  private String decimalSeparator = ".";
  private String groupSeparator = ",";

  public QueryOptions()
  {
    this("yyyy-MM-dd HH:mm:ss");
  }

  /**
   * Options whose dates and times have the given SimpleDateFormat pattern.
   */
  public QueryOptions(String datePattern)
  {
    this.dateFormat = datePattern;
  }

  public QueryOptions copy()
  {
    QueryOptions c = new QueryOptions(dateFormat);
    c.lenient = lenient;
    c.numberFormat = numberFormat;
    c.decimalSeparator = decimalSeparator;
    c.groupSeparator = groupSeparator;
    return c;
  }

  public void setLenient(boolean lenient) { this.lenient = lenient; }
  public void setNumberFormat(String numberFormat) { this.numberFormat = numberFormat; }
  public void setDecimalSeparator(String decimalSeparator) { this.decimalSeparator = decimalSeparator; }
  public void setGroupSeparator(String groupSeparator) { this.groupSeparator = groupSeparator; }

  public DecimalFormat getNumberFormat()
  {
    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
    symbols.setDecimalSeparator(decimalSeparator.charAt(0));
    symbols.setGroupingSeparator(groupSeparator.charAt(0));
    DecimalFormat format = new DecimalFormat(numberFormat == null ? "0.###############" : numberFormat, symbols);
    format.setParseBigDecimal(true);
    return format;
  }

  public SimpleDateFormat getDateFormat()
  {
    SimpleDateFormat format = new SimpleDateFormat(dateFormat);
    format.setLenient(lenient);
    return format;
  }

  /**
   * A value as SQL literal text: numbers and dates by these options, null as NULL.
   */
  public String formatValue(Object value)
  {
    if (value == null) return "NULL";
    if (value instanceof Number) return getNumberFormat().format(value);
    if (value instanceof Date) return getDateFormat().format((Date)value);
    return value.toString();
  }
}
