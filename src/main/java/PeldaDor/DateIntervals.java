package PeldaDor;

import java.sql.Types;
import java.time.LocalDate;

/**
 * Date functions that stand for a period: DATE('2020'), DATE('2020-05') and DATE('2020-05-17')
 * stand for that year, month or day.
 */
public final class DateIntervals
{
  private DateIntervals()
  {
  }

  /**
   * The period of the function as dates, its first day and the day after its last (written as typed
   * literals), or null when the function is no such date.
   */
  public static DateInterval fromFunction(FunctionColumn function, DriverConnectionBase connection)
  {
    if (!StringUtil.equalsIgnoreCase("DATE", function.getName()) || function.getArguments().size() != 1
        || !(function.getArguments().get(0) instanceof BoundValue))
      return null;
    String text = ((BoundValue) function.getArguments().get(0)).getText();
    LocalDate start;
    LocalDate end;
    try {
      if (text.length() == 4) {
        start = LocalDate.of(Integer.parseInt(text), 1, 1);
        end = start.plusYears(1);
      } else if (text.length() == 7) {
        start = LocalDate.parse(text + "-01");
        end = start.plusMonths(1);
      } else {
        start = LocalDate.parse(text);
        end = start.plusDays(1);
      }
    } catch (RuntimeException e) {
      return null;
    }
    return new DateInterval(new BoundValue(new SqlValue(Types.DATE, java.sql.Date.valueOf(start))),
        new BoundValue(new SqlValue(Types.DATE, java.sql.Date.valueOf(end))));
  }
}
