/*
 * Holds two pre-close timing rules, each stored under a number identical to the constant's name,
 * so getNumber equals name().
 */
package kd.tmc.fpm.business.domain.enums;

public enum ReportPreCloseType {

    /**
     * 结束时间前指定时间天数
     */
    PERIOD_START_BEFORE("PERIOD_START_BEFORE"),

    /**
     * 结束时间前指定时间天数（自然日）
     */
    PERIOD_END_BEFORE("PERIOD_END_BEFORE");

    private String number;

    ReportPreCloseType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
