package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Calendar;
import java.util.Date;

/**
 * Stand-in for the treasury base library's date helper: formatting, parsing and calendar steps
 * on java.util.Date in the default time zone. Days, weeks and months are calendar ones; the
 * first/last day helpers give the start of that day.
 */
public final class DateUtils {

    private DateUtils() {
    }

    public static String formatString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** The date the text names in the pattern, or null when the text is empty or does not parse. */
    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /** Now. */
    public static Date getCurrentTime() {
        return new Date();
    }

    /** The start of today. */
    public static Date getCurrentDate() {
        return toDate(LocalDate.now());
    }

    /** The date the given number of days before. */
    public static Date getLastDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, -days);
    }

    /** The date the given number of days after. */
    public static Date getNextDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    /** The date the given number of months before. */
    public static Date getLastMonth(Date date, int months) {
        return add(date, Calendar.MONTH, -months);
    }

    /** The date the given number of years after. */
    public static Date getNextYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    public static Date getFirstDayOfMonth(Date date) {
        return toDate(toLocal(date).withDayOfMonth(1));
    }

    public static Date getLastDayOfMonth(Date date) {
        return toDate(toLocal(date).with(TemporalAdjusters.lastDayOfMonth()));
    }

    public static Date getFirstDayOfCurMonth() {
        return getFirstDayOfMonth(new Date());
    }

    public static Date getLastDayOfCurMonth() {
        return getLastDayOfMonth(new Date());
    }

    /** The Monday of the date's week. */
    public static Date getFirstDayOfWeek(Date date) {
        return toDate(toLocal(date).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)));
    }

    /** The Monday of the week after the date's week. */
    public static Date getNextWeekMonday(Date date) {
        return toDate(toLocal(date).with(TemporalAdjusters.next(DayOfWeek.MONDAY)));
    }

    /** Days from the first date to the second, both counted: the same day gives 1. */
    public static int getDiffDays(Date begin, Date end) {
        return (int) ChronoUnit.DAYS.between(toLocal(begin), toLocal(end)) + 1;
    }

    private static Date add(Date date, int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }

    private static LocalDate toLocal(Date date) {
        return new Date(date.getTime()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date toDate(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
