/*
 * Bean for an organization's work calendar over a date range and its set of work days; the org id
 * and end date have setters but no getters.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.util.Date;
import java.util.Set;

/**
 * 组织的工作日历：某一日期区间内的工作日（均为当天零点）
 */
public class ReportWorkCalendar {

    /**
     * 组织id
     */
    private Long orgId;

    /**
     * 日历开始日期
     */
    private Date startDate;

    /**
     * 日历结束日期
     */
    private Date endDate;

    /**
     * 工作日集合
     */
    private Set<Date> calendarSet;

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Set<Date> getCalendarSet() {
        return calendarSet;
    }

    /**
     * Stored by reference; Date equality compares milliseconds, so a lookup in this set only
     * matches a Date at the exact same instant.
     */
    public void setCalendarSet(Set<Date> calendarSet) {
        this.calendarSet = calendarSet;
    }
}
