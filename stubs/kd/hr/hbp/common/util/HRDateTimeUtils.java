// Stand-in for the HR base module's date helpers (kd.hr.hbp): days compared without their time.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class HRDateTimeUtils {

    public static boolean dayAfter(Date date, Date other) {
        return day(date).isAfter(day(other));
    }

    public static boolean dayBefore(Date date, Date other) {
        return day(date).isBefore(day(other));
    }

    /** Today, at the start of the day. */
    public static Date getNowDate() {
        return Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static Date addDay(Date date, long days) {
        return Date.from(day(date).plusDays(days).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static LocalDate day(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** An empty text gives null. */
    public static Date parseDate(String text, String pattern) throws ParseException {
        return text == null || text.isEmpty() ? null : new SimpleDateFormat(pattern).parse(text);
    }
}
