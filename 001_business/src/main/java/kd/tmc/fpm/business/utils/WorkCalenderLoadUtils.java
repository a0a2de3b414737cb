/*
 * Reads the bd_workcalendar entity to check whether an organisation has an enabled calendar and to
 * collect its workdays within a date range. Every date, from the range bounds to each returned
 * entry, is cut to local midnight by getMidnightDateTime. Callers can therefore look up a day in
 * the returned set with a midnight Date of that day.
 */
package kd.tmc.fpm.business.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.ReportWorkCalendar;

/**
 * 工作日历加载工具：按组织加载工作日历中的工作日
 */
public class WorkCalenderLoadUtils {

    /**
     * 工作日历
     */
    private static final String ENTITY_WORK_CALENDAR = "bd_workcalendar";

    /**
     * 日期类型：工作日
     */
    private static final String DATE_TYPE_WORKDAY = "1";

    /**
     * 当天零点
     */
    public static Date getMidnightDateTime() {
        return getMidnightDateTime(new Date());
    }

    /**
     * 组织是否有可用的工作日历
     *
     * @param orgId 组织ID（组织成员的来源ID）
     */
    public static boolean existCalendar(Long orgId) {
        if (orgId == null) {
            return false;
        }
        // Both the organisation id and the enabled flag must match; the flag is compared as the
        // text "1".
        return QueryServiceHelper.exists(ENTITY_WORK_CALENDAR, new QFilter[]{
                new QFilter("org", "=", orgId),
                new QFilter("enable", "=", "1")
        });
    }

    /**
     * 加载组织在日期区间内的工作日
     *
     * @param orgMember 组织成员
     * @param dateFrom  开始日期
     * @param dateTo    结束日期
     * @return 工作日历，工作日均为当天零点
     */
    public static ReportWorkCalendar loadWorkCalendar(DimMember orgMember, Date dateFrom, Date dateTo) {
        // The bounds are cut to midnight, so a dateTo of 18:30 becomes 00:00 that day and still
        // matches an entry stored at midnight that day.
        Date startDate = getMidnightDateTime(dateFrom);
        Date endDate = getMidnightDateTime(dateTo);
        DynamicObjectCollection dateColl = QueryServiceHelper.query(ENTITY_WORK_CALENDAR,
                "entryentity.date date, entryentity.datetype datetype",
                new QFilter[]{
                        new QFilter("org", "=", orgMember.getSourceId()),
                        new QFilter("enable", "=", "1"),
                        new QFilter("entryentity.date", ">=", startDate),
                        new QFilter("entryentity.date", "<=", endDate)
                });
        // A set is used, so two entries that fall on the same day after truncation count once.
        Set<Date> calendarSet = new HashSet<>(dateColl.size());
        for (DynamicObject dateObj : dateColl) {
            Date date = dateObj.getDate("date");
            // Only entries whose date type is "1" are kept, and entries without a date are
            // skipped.
            if (date != null && DATE_TYPE_WORKDAY.equals(dateObj.getString("datetype"))) {
                calendarSet.add(getMidnightDateTime(date));
            }
        }
        ReportWorkCalendar workCalendar = new ReportWorkCalendar();
        workCalendar.setOrgId(orgMember.getSourceId());
        workCalendar.setStartDate(startDate);
        workCalendar.setEndDate(endDate);
        workCalendar.setCalendarSet(calendarSet);
        return workCalendar;
    }

    /**
     * Clears the time fields in the JVM's default time zone; a null date fails in setTime.
     */
    public static Date getMidnightDateTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
