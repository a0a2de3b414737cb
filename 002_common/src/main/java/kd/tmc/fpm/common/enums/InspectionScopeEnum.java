/*
 * Lists the three inspection scopes. Each pairs a stored string value, identical to the constant
 * name, with a multilingual label bridge, and getByValue converts a stored value back to its
 * constant.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @description: 巡检范围
 */
public enum InspectionScopeEnum {
    BILL_INSPECTION("BILL_INSPECTION", new MultiLangEnumBridge("比对业务单据", "InspectionScopeEnum_0", "tmc-fpm-common")),
    BILL_NOT_EXIST("BILL_NOT_EXIST", new MultiLangEnumBridge("源单不存在", "InspectionScopeEnum_1", "tmc-fpm-common")),
    REPORT_INSPECTION("REPORT_INSPECTION", new MultiLangEnumBridge("执行记录与计划表内额度一致", "InspectionScopeEnum_2", "tmc-fpm-common"));

    private String value;
    private MultiLangEnumBridge bridge;

    InspectionScopeEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    /**
     * The display name comes from the bridge's description rather than from the raw value.
     */
    public String getName() {
        return bridge.getDescription();
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    public static InspectionScopeEnum getByValue(String value) {
        if (value == null) {
            return null;
        }
        for (InspectionScopeEnum inspectionScopeEnum : InspectionScopeEnum.values()) {
            // Matching is exact and case-sensitive, so "BILL_NOT_EXIST" yields BILL_NOT_EXIST but
            // "bill_not_exist" falls through to null.
            if (inspectionScopeEnum.getValue().equals(value)) {
                return inspectionScopeEnum;
            }
        }
        return null;
    }
}
