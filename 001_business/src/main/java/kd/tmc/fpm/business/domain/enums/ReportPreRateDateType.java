/*
 * Lists four reference-date rules for the pre-report rate, each stored under a value equal to the
 * constant's name and read through getValue rather than getNumber.
 */
package kd.tmc.fpm.business.domain.enums;

public enum ReportPreRateDateType {

    /** 上报录入阶段起当日 */
    REPORT_START_CUR("REPORT_START_CUR"),
    /** 上一自然月-最后一天 */
    PERIOD_LASTMONTH_END("PERIOD_LASTMONTH_END"),
    /** 期间开始当日 */
    PERIOD_STARTDAY_CUR("PERIOD_STARTDAY_CUR"),
    /** 预占核算当月第一天 */
    PERIOD_MONTHFIRST_FIRST("PERIOD_MONTHFIRST_FIRST");

    private String value;

    ReportPreRateDateType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
