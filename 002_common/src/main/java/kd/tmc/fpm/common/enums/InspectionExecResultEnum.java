/*
 * Outcome of an inspection run, no exception or exceptions found, stored as the codes "SUCCESS"
 * and "EXCEPTION". getByValue turns a stored code back into a constant, and getName reads the
 * label text through the bridge.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum InspectionExecResultEnum {

    SUCCESS(
            "SUCCESS"
            ,
            new MultiLangEnumBridge(
                    "无异常"
                    ,
                    "InspectionExecResultEnum_0"
                    ,
                    "tmc-fpm-common"
            )
    )
    ,

    EXCEPTION(
            "EXCEPTION"
            ,
            new MultiLangEnumBridge(
                    "存在异常"
                    ,
                    "InspectionExecResultEnum_1"
                    ,
                    "tmc-fpm-common"
            )
    )

    ;

    private String value;

    private MultiLangEnumBridge bridge;

    InspectionExecResultEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    public String getName() {
        // The text comes from the bridge's getDescription, not from loadKDString as in
        // GetValueTypeEnum.
        return bridge.getDescription();
    }

    public static InspectionExecResultEnum getByValue(String value) {
        // A null code returns null at once, and any other unmatched string, including a different
        // case such as "success", also gives null.
        if (value == null) {
            return null;
        }
        for (InspectionExecResultEnum anEnum : InspectionExecResultEnum.values()) {
            if (anEnum.getValue().equals(value)) {
                return anEnum;
            }
        }
        return null;
    }
}
