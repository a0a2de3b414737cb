/*
 * Lists period granularities from year down to day, plus two mixed kinds, each with a short code
 * such as "Y", "HY" or "MW".
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * @description 期间粒度类型
 *
 */
public enum PeriodType {


    /**
     * 年
     */
    YEAR("Y"),

    /**
     * 半年
     */
    HALF_YEAR("HY"),

    /**
     * 季
     */
    QUARTER("Q"),

    /**
     * 月
     */
    MONTH("M"),

    /**
     * 旬
     */
    TEN_DAY("TD"),

    /**
     * 年周
     */
    YEAR_WEEK("YW"),

    /**
     * 月周
     */
    MONTH_WEEK("MW"),

    /**
     * 日
     */
    DAY("D"),

    /**
     * 混合时间粒度
     */
    MIX("MIX"),

    /**
     * 混合占用
     */
    MIX_DETAIL("MIX_DETAIL");


    private String number;

    PeriodType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public static PeriodType getByNumber(String number) {
        for (PeriodType periodType : PeriodType.values()) {
            // Case-insensitive: "hy" returns HALF_YEAR and "mix_detail" returns MIX_DETAIL;
            // unmatched input returns null, and null input throws NullPointerException.
            if (number.equalsIgnoreCase(periodType.getNumber())) {
                return periodType;
            }
        }
        return null;
    }

}
