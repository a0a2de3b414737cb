/*
 * Mutable holder of period-layout settings. In PeriodNumberUpgradeServiceImpl, getPrefix sets
 * flags on a fresh instance for each member and getNumber reads them to build a number prefix. All
 * boolean fields start false, so an instance with nothing set produces an empty prefix. Each has
 * flag names a period level. Each flag of the form AInB, whatever its letter case, asks for the
 * coarser segment A to be written before segment B. The class is package-private, so only code in
 * this package can create it.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import kd.tmc.fpm.common.enums.WeekEnum;

class PeriodParamInfo {

    private Long reportType;

    private String startFy;

    private int presetRear;

    /**
     * Level flags: when more than one is set, getNumber keeps only the one it checks last, so
     * hasMonth outranks hasQuarter, for example.
     */
    private boolean hasQuarter;

    private boolean hasHalfYear;

    private boolean hasYear;

    /**
     * getNumber reads a nesting flag only inside the branch of its finer level, so setting one
     * without that level's has flag changes nothing; yearInHYear, for instance, matters only
     * together with hasHalfYear.
     */
    private boolean yearInHYear;

    private boolean quarterinMonth;

    private boolean halfYearInQuarter;

    private boolean halfyearinMonth;

    private boolean yearInQuarter;

    private boolean yearInMonth;

    /**
     * The ten-day level; together with monthInTenday, getNumber writes 'M_TD'.
     */
    private boolean hastenDay;

    private boolean monthInTenday;

    private boolean hasMonth;

    private boolean hasYearWeek;

    private boolean hasMonthWeek;

    private boolean monthInMonthWeek;

    private boolean hasDay;

    /**
     * For a day, getNumber honours at most one of yearWeekInDay, monthWeekInDay and tenDayInDay,
     * checked in that order. It applies monthInDay only when all three are false.
     */
    private boolean yearWeekInDay;

    private boolean monthWeekInDay;

    private boolean monthInDay;

    private boolean tenDayInDay;

    private String model;

    /**
     * Stays null until it is set; while it is null, the getter reports Monday.
     */
    private WeekEnum startNode;

    public Long getReportType() {
        return reportType;
    }

    public void setReportType(Long reportType) {
        this.reportType = reportType;
    }

    public String getStartFy() {
        return startFy;
    }

    public void setStartFy(String startFy) {
        this.startFy = startFy;
    }

    public int getPresetRear() {
        return presetRear;
    }

    public void setPresetRear(int presetRear) {
        this.presetRear = presetRear;
    }

    public boolean isHasMonth() {
        return hasMonth;
    }

    public void setHasMonth(boolean hasMonth) {
        this.hasMonth = hasMonth;
    }

    public boolean isQuarterinMonth() {
        return quarterinMonth;
    }

    public void setQuarterinMonth(boolean quarterinMonth) {
        this.quarterinMonth = quarterinMonth;
    }

    public boolean isHalfyearinMonth() {
        return halfyearinMonth;
    }

    public void setHalfyearinMonth(boolean halfyearinMonth) {
        this.halfyearinMonth = halfyearinMonth;
    }

    public boolean isHastenDay() {
        return hastenDay;
    }

    public void setHastenDay(boolean hastenDay) {
        this.hastenDay = hastenDay;
    }

    public boolean isMonthInTenday() {
        return monthInTenday;
    }

    public void setMonthInTenday(boolean monthInTenday) {
        this.monthInTenday = monthInTenday;
    }

    public boolean isHasYearWeek() {
        return hasYearWeek;
    }

    public void setHasYearWeek(boolean hasYearWeek) {
        this.hasYearWeek = hasYearWeek;
    }

    public boolean isHasMonthWeek() {
        return hasMonthWeek;
    }

    public void setHasMonthWeek(boolean hasMonthWeek) {
        this.hasMonthWeek = hasMonthWeek;
    }

    public boolean isMonthInMonthWeek() {
        return monthInMonthWeek;
    }

    public void setMonthInMonthWeek(boolean monthInMonthWeek) {
        this.monthInMonthWeek = monthInMonthWeek;
    }

    public boolean isHasDay() {
        return hasDay;
    }

    public void setHasDay(boolean hasDay) {
        this.hasDay = hasDay;
    }

    public boolean isYearWeekInDay() {
        return yearWeekInDay;
    }

    public void setYearWeekInDay(boolean yearWeekInDay) {
        this.yearWeekInDay = yearWeekInDay;
    }

    public boolean isMonthWeekInDay() {
        return monthWeekInDay;
    }

    public void setMonthWeekInDay(boolean monthWeekInDay) {
        this.monthWeekInDay = monthWeekInDay;
    }

    public boolean isMonthInDay() {
        return monthInDay;
    }

    public void setMonthInDay(boolean monthInDay) {
        this.monthInDay = monthInDay;
    }

    public boolean isTenDayInDay() {
        return tenDayInDay;
    }

    public void setTenDayInDay(boolean tenDayInDay) {
        this.tenDayInDay = tenDayInDay;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    /**
     * Never returns null: an unset or null start node falls back to WeekEnum.Monday.
     */
    public WeekEnum getStartNode() {
        return startNode == null ? WeekEnum.Monday : startNode;
    }

    public void setStartNode(WeekEnum startNode) {
        this.startNode = startNode;
    }

    public boolean isHasQuarter() {
        return hasQuarter;
    }

    public void setHasQuarter(boolean hasQuarter) {
        this.hasQuarter = hasQuarter;
    }

    public boolean isHasHalfYear() {
        return hasHalfYear;
    }

    public void setHasHalfYear(boolean hasHalfYear) {
        this.hasHalfYear = hasHalfYear;
    }

    public boolean isHalfYearInQuarter() {
        return halfYearInQuarter;
    }

    public void setHalfYearInQuarter(boolean halfYearInQuarter) {
        this.halfYearInQuarter = halfYearInQuarter;
    }

    public boolean isHasYear() {
        return hasYear;
    }

    public void setHasYear(boolean hasYear) {
        this.hasYear = hasYear;
    }

    public boolean isYearInHYear() {
        return yearInHYear;
    }

    public void setYearInHYear(boolean yearInHYear) {
        this.yearInHYear = yearInHYear;
    }

    public boolean isYearInQuarter() {
        return yearInQuarter;
    }

    public void setYearInQuarter(boolean yearInQuarter) {
        this.yearInQuarter = yearInQuarter;
    }

    public boolean isYearInMonth() {
        return yearInMonth;
    }

    public void setYearInMonth(boolean yearInMonth) {
        this.yearInMonth = yearInMonth;
    }
}
