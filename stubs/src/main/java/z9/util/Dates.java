// Stand-in for the Z9 platform: date helpers (months are 1-12).
package z9.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.Date;

public class Dates {
    // ISO 8601 with an offset or Z; a value without a zone is taken as UTC.
    public static Date parseIsoDateTime(String s) {
        try {
            return Date.from(OffsetDateTime.parse(s).toInstant());
        } catch (DateTimeParseException e) {
            return Date.from(LocalDateTime.parse(s).toInstant(ZoneOffset.UTC));
        }
    }

    public static int extractYear(Date date) { return calendar(date).get(Calendar.YEAR); }

    public static int extractMonth(Date date) { return calendar(date).get(Calendar.MONTH) + 1; }

    public static int extractDay(Date date) { return calendar(date).get(Calendar.DAY_OF_MONTH); }

    public static java.sql.Date buildSqlDate(int year, int month, int day) {
        return java.sql.Date.valueOf(LocalDate.of(year, month, day));
    }

    public static int extractHours(java.sql.Time time) { return time.toLocalTime().getHour(); }

    public static int extractMinutes(java.sql.Time time) { return time.toLocalTime().getMinute(); }

    private static Calendar calendar(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }
}
