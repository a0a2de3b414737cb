/*
 * Holds two rules for opening a report early, counted in days or in working days before the period
 * starts; each number equals the constant's name.
 */
package kd.tmc.fpm.business.domain.enums;

public enum ReportPreStartType {

    /**
     * 结束时间前指定时间天数
     */
    PERIOD_START_BEFORE("PERIOD_START_BEFORE"),

    /** 期间开始时间前指定时间工作日（提前X个工作日开启） */
    PERIOD_START_BEFORE_WORKDAY("PERIOD_START_BEFORE_WORKDAY");

    private String number;

    ReportPreStartType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
