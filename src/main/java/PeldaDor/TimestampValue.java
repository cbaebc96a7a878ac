package PeldaDor;

import java.sql.Timestamp;
import java.util.Calendar;

/**
 * A date and time value, held as milliseconds since 1970 (local time, as java.sql.Timestamp).
 */
public class TimestampValue implements Comparable<TimestampValue> {

    private final long millis;

    public TimestampValue(long millis) {
        this.millis = millis;
    }

    public TimestampValue(Timestamp value) {
        this(value.getTime());
    }

    /** The value a timestamp has when none is known: time 0. */
    public static TimestampValue getDefault() {
        return new TimestampValue(0L);
    }

    /**
     * Parses "yyyy-mm-dd hh:mm:ss[.f]" (a 'T' may stand for the space) or "yyyy-mm-dd".
     */
    public static TimestampValue parse(String text) {
        String s = text.trim().replace('T', ' ');
        if (s.length() == 10)
            s += " 00:00:00";
        return new TimestampValue(Timestamp.valueOf(s));
    }

    /** The value as a JDBC Timestamp. */
    public Object normalize() {
        return new Timestamp(millis);
    }

    public boolean sameAs(TimestampValue other) {
        return other != null && other.millis == millis;
    }

    /** Day of the week, 0 for Sunday to 6 for Saturday. */
    public int getDayOfWeek() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return cal.get(Calendar.DAY_OF_WEEK) - 1;
    }

    @Override
    public int compareTo(TimestampValue other) {
        return Long.compare(millis, other.millis);
    }
}
