/*
 * Defines two adjustment kinds, each pairing a string code with a MultiLangEnumBridge label.
 * getValue returns the code. getName returns the bridge object itself rather than resolved text,
 * so callers do the text resolution.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum AdjustTypeEnum {
    AMOUNT_WITHIN("AMOUNT_WITHIN", new MultiLangEnumBridge("额度内调剂", "AdjustTypeEnum_0", "tmc-fpm-common")),
    AMOUNT_ADDITIONAL("AMOUNT_ADDITIONAL", new MultiLangEnumBridge("额度追加", "AdjustTypeEnum_1", "tmc-fpm-common"));

    /**
     * Each code equals its constant name, e.g. AMOUNT_WITHIN stores "AMOUNT_WITHIN".
     */
    private String value;
    private MultiLangEnumBridge name;

    private AdjustTypeEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return this.value;
    }

    public MultiLangEnumBridge getName() {
        return this.name;
    }
}
