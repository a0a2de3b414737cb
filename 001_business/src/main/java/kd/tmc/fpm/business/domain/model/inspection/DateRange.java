/*
 * Inclusive day range: a membership test widens the start to midnight of its day and the end to
 * 23:59:59.999 of its day. The dates are stored as given, and the bounds are recomputed on each
 * check.
 */
package kd.tmc.fpm.business.domain.model.inspection;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import kd.tmc.fpm.business.utils.WorkCalenderLoadUtils;

/**
 * 日期范围，按天计算，开始日和结束日都包含在内
 */
public class DateRange implements Serializable {

    private Date startDate;

    private Date endDate;

    public DateRange(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    /**
     * 判断日期是否在范围内：从开始日零点到结束日最后一刻，例如 (5日 15:00, 5日 15:00) 的范围包含 5日 的任意时刻。
     * A null date is never in range.
     */
    public boolean isInRange(Date date) {
        if (date == null) {
            return false;
        }
        // startDate and endDate must be non-null. Example: the range from the 3rd at 10:00 to the
        // 5th at 08:00 includes the 3rd at 00:00 and the 5th at 23:59:59.999, but not the 6th at
        // 00:00.
        return !date.before(WorkCalenderLoadUtils.getMidnightDateTime(startDate)) && !date.after(dayEnd(endDate));
    }

    private static Date dayEnd(Date date) {
        // Uses the JVM's default time zone and locale, which decide the day that the end of day
        // falls in.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    @Override
    public String toString() {
        return "DateRange{" +
                "startDate=" + startDate +
                ", endDate=" + endDate +
                '}';
    }
}
