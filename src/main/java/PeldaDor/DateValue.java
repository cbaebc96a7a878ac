package PeldaDor;

import java.time.LocalDate;

/**
 * A date without time of day, compared by calendar day.
 */
public class DateValue implements Comparable<DateValue>
{
  private final LocalDate date;

  private DateValue(LocalDate date)
  {
    this.date = date;
  }

  public static DateValue fromDate(java.sql.Date value)
  {
    return new DateValue(value.toLocalDate());
  }

  @Override
  public int compareTo(DateValue other)
  {
    return this.date.compareTo(other.date);
  }
}
