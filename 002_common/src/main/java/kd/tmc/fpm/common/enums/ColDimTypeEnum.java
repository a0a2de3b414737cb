/*
 * Defines two column dimension kinds coded "1" and "2". A stored code converts back in two ways:
 * the static getName returns the label text and get returns the constant. Both scan values() with
 * equals and return null for a null or unknown code.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum ColDimTypeEnum {
    NORMAL(new MultiLangEnumBridge("普通维度", "ColDimTypeEnum_0", "tmc-fpm-common"), "1"),
    PLAN(new MultiLangEnumBridge("明细计划字段维度", "ColDimTypeEnum_1", "tmc-fpm-common"), "2");

    private MultiLangEnumBridge bridge = null;
    private String value;

    ColDimTypeEnum(MultiLangEnumBridge bridge, String value) {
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
     * Null input returns before the loop, so value.equals is never called on null; "2" yields
     * PLAN's label and "3" yields null.
     */
    public static String getName(String value) {
        if (value == null) {
            return null;
        } else {
            ColDimTypeEnum[] arr = values();
            int length = arr.length;

            for(int i = 0; i < length; ++i) {
                ColDimTypeEnum se = arr[i];
                if (value.equals(se.getValue())) {
                    return se.getName();
                }
            }

            return null;
        }
    }

    /**
     * Returns the constant rather than its text; a null result has to be checked before any method
     * is called on it.
     */
    public static ColDimTypeEnum get(String value) {
        if (value == null) {
            return null;
        } else {
            ColDimTypeEnum[] arr = values();
            int length = arr.length;

            for(int i = 0; i < length; ++i) {
                ColDimTypeEnum se = arr[i];
                if (value.equals(se.getValue())) {
                    return se;
                }
            }

            return null;
        }
    }
}
