/*
 * Defines two start-date rule constants whose codes equal their constant names. The static getName
 * and get scan values() and compare with equals, so matching is case-sensitive. getName returns
 * the resolved label text and get returns the constant; both return null for null or unknown
 * input.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum DeclareStartDateEnum {
    PERIOD_START_BEFORE(new MultiLangEnumBridge("期间开始日前", "DeclareStartDateEnum_0", "tmc-fpm-common"), "PERIOD_START_BEFORE"),
    PERIOD_START_BEFORE_WORKDAY(new MultiLangEnumBridge("期间开始日前/工作日", "DeclareStartDateEnum_1", "tmc-fpm-common"), "PERIOD_START_BEFORE_WORKDAY");

    private MultiLangEnumBridge bridge = null;
    private String value;

    DeclareStartDateEnum(MultiLangEnumBridge bridge, String value) {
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
     * Only exact code strings match; e.g. "PERIOD_START_BEFORE" yields the first constant's label,
     * while "period_start_before" yields null.
     */
    public static String getName(String value) {
        if (value == null) {
            return null;
        } else {
            DeclareStartDateEnum[] arr = values();
            int length = arr.length;

            for(int i = 0; i < length; ++i) {
                DeclareStartDateEnum se = arr[i];
                if (value.equals(se.getValue())) {
                    return se.getName();
                }
            }

            return null;
        }
    }

    /**
     * Unlike Enum.valueOf, a null or unknown code returns null rather than throwing, so the result
     * needs a null check.
     */
    public static DeclareStartDateEnum get(String value) {
        if (value == null) {
            return null;
        } else {
            DeclareStartDateEnum[] arr = values();
            int length = arr.length;

            for(int i = 0; i < length; ++i) {
                DeclareStartDateEnum se = arr[i];
                if (value.equals(se.getValue())) {
                    return se;
                }
            }

            return null;
        }
    }
}
