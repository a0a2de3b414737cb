/*
 * Repair state of an inspection finding, pending or repaired, coded "PENDING" and "REPAIRED" with
 * multilingual labels. getByValue maps stored codes back to constants, and getName gives the label
 * text through the bridge.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 修复结果枚举
 */
public enum InspectionRepairResultEnum {

    PENDING(
            "PENDING"
            ,
            new MultiLangEnumBridge(
                    "待修复"
                    ,
                    "InspectionRepairResultEnum_0"
                    ,
                    "tmc-fpm-common"
            )
    )
    ,
    REPAIRED(
            "REPAIRED"
            ,
            new MultiLangEnumBridge(
                    "已修复"
                    ,
                    "InspectionRepairResultEnum_1"
                    ,
                    "tmc-fpm-common"
            )
    )

    ;

    private String value;

    private MultiLangEnumBridge bridge;

    InspectionRepairResultEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    /**
     * The stored code is spelled the same as the constant's name, so getByValue("PENDING") returns
     * PENDING.
     */
    public String getValue() {
        return value;
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    public String getName() {
        // Reads the label through the bridge's getDescription.
        return bridge.getDescription();
    }

    public static InspectionRepairResultEnum getByValue(String value) {
        // A null code returns null at once, and any other string must equal a code exactly, so
        // "PENDING" returns PENDING and "Pending" returns null.
        if (value == null) {
            return null;
        }
        for (InspectionRepairResultEnum anEnum : InspectionRepairResultEnum.values()) {
            if (anEnum.getValue().equals(value)) {
                return anEnum;
            }
        }
        return null;
    }
}
