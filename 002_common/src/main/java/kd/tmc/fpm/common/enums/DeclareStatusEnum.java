/*
 * Defines four declaration states with lowercase codes "unlimited", "uneable", "reportable" and
 * "unreportable". getName resolves a constant's label, and the static getName maps a stored code
 * to that text; no lookup returning the constant is defined.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 *  申报启用状态枚举类
 */
public enum DeclareStatusEnum {

    UNLIMITED(new MultiLangEnumBridge("不限", "DeclareStatusEnum_0", "tmc-fpm-common"), "unlimited"),
    UNEABLE(new MultiLangEnumBridge("未启用", "DeclareStatusEnum_1", "tmc-fpm-common"), "uneable"),
    REPORTABLE(new MultiLangEnumBridge("可申报", "DeclareStatusEnum_2", "tmc-fpm-common"), "reportable"),
    UNREPORTABLE(new MultiLangEnumBridge("停报", "DeclareStatusEnum_3", "tmc-fpm-common"), "unreportable");

    private MultiLangEnumBridge bridge = null;

    private String value;

    private DeclareStatusEnum(MultiLangEnumBridge bridge, String value) {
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
     * Codes must match exactly, including spelling and case; e.g. "uneable" yields UNEABLE's label
     * and "unable" yields null, and null input also yields null.
     */
    public static String getName(String value) {
        if (value == null) {
            return null;
        } else {
            DeclareStatusEnum[] arr = values();
            int length = arr.length;

            for(int i = 0; i < length; ++i) {
                DeclareStatusEnum se = arr[i];
                if (value.equals(se.getValue())) {
                    return se.getName();
                }
            }

            return null;
        }
    }
}
