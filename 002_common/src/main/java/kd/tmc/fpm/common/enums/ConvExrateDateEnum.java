/*
 * Defines four date-rule constants whose codes equal their constant names, e.g.
 * "PERIOD_STARTDAY_CUR". The static getName and get both scan values() with case-sensitive equals
 * and return null for a null or unmatched code; getName gives the label text and get gives the
 * constant. No date is computed here.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum ConvExrateDateEnum {
    REPORT_START_CUR(new MultiLangEnumBridge("申报开始日当天", "ConvExrateDateEnum_0", "tmc-fpm-common"), "REPORT_START_CUR"),
    PERIOD_LASTMONTH_END(new MultiLangEnumBridge("期间所在月份的上月末", "ConvExrateDateEnum_1", "tmc-fpm-common"), "PERIOD_LASTMONTH_END"),
    PERIOD_STARTDAY_CUR(new MultiLangEnumBridge("期间开始日当日", "ConvExrateDateEnum_2", "tmc-fpm-common"), "PERIOD_STARTDAY_CUR"),
    PERIOD_MONTHFIRST_FIRST(new MultiLangEnumBridge("期间所在月份的月初第一天", "ConvExrateDateEnum_3", "tmc-fpm-common"), "PERIOD_MONTHFIRST_FIRST");

    private MultiLangEnumBridge bridge = null;
    private String value;

    ConvExrateDateEnum(MultiLangEnumBridge bridge, String value) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return this.value;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    /**
     * Because codes equal constant names, this behaves like valueOf followed by getName, except
     * that it returns null instead of throwing on a null or unknown code.
     */
    public static String getName(String value) {
        if (value == null) {
            return null;
        } else {
            ConvExrateDateEnum[] arr = values();
            int length = arr.length;

            for(int i = 0; i < length; ++i) {
                ConvExrateDateEnum se = arr[i];
                if (value.equals(se.getValue())) {
                    return se.getName();
                }
            }

            return null;
        }
    }

    /**
     * Returns the first constant whose code matches; since the four codes are distinct, that is
     * the only match.
     */
    public static ConvExrateDateEnum get(String value) {
        if (value == null) {
            return null;
        } else {
            ConvExrateDateEnum[] arr = values();
            int length = arr.length;

            for(int i = 0; i < length; ++i) {
                ConvExrateDateEnum se = arr[i];
                if (value.equals(se.getValue())) {
                    return se;
                }
            }

            return null;
        }
    }
}
