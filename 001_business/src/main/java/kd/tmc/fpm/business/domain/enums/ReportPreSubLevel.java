/*
 * Limits by subordinate level, from two-and-below to six-and-below, with each value equal to the
 * constant's name and read through getValue.
 */
package kd.tmc.fpm.business.domain.enums;

public enum ReportPreSubLevel {

    /** 2级及以下 */
    TWO_AND_BELOW("TWO_AND_BELOW"),
    /** 3级及以下 */
    THREE_AND_BELOW("THREE_AND_BELOW"),
    /** 4级及以下 */
    FOUR_AND_BELOW("FOUR_AND_BELOW"),
    /** 5级及以下 */
    FIVE_AND_BELOW("FIVE_AND_BELOW"),
    /** 6及以下 */
    SIX_AND_BELOW("SIX_AND_BELOW");

    private String value;

    ReportPreSubLevel(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
